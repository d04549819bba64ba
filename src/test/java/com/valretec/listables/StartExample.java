/*
 * Runs one launch under Robolectric with native graphics and reports what a user would see: the
 * licence dialog's two button labels, every button beside show_apps, and the path of the saved
 * screenshot.
 */
package com.valretec.listables;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valretec.listables.activities.InstructionActivity;

import hoststubs.ContactsProvider;
import hoststubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part only. It puts the MediaStore and Contacts stand-ins where the
 * phone's providers would be, starts the launcher activity as Android would, answers the licence
 * dialog, prints the home screen's buttons and draws the screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// setup() runs create, start, postCreate, resume and visible in turn, so the window is
		// laid out and the licence dialog has been shown when it returns.
		InstructionActivity home = Robolectric.buildActivity(InstructionActivity.class).setup().get();

		// getLatestDialog gives null when no dialog was shown, and the next line would then throw
		// NullPointerException.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + eula.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " / "
				+ eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The buttons are reached through the parent of show_apps, and every child is cast to
		// Button, so a child of another type there fails the cast.
		ViewGroup buttons = (ViewGroup) home.findViewById(R.id.show_apps).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			System.out.println("Button: " + ((Button) buttons.getChildAt(i)).getText());
		}
		View decor = home.getWindow().getDecorView();
		// The decor view has a real size only because setup() made it visible; ARGB_8888 keeps the
		// alpha channel for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws FileNotFoundException.
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so Android ignores the quality of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
