/*
 * Shows every contact with a tick box, filling the list as a background generator reports each
 * contact, then turns the ticked ones into vCard text, CSV text or plain text. The generator posts
 * to mHandler, which adds a display row and a full ContactVO in step and moves the loading bar;
 * the static listModel holds both lists and the ticks. Menu actions read the ticked records
 * through getSelectedAsList. Saving, e-mailing and copying run on worker threads that dismiss the
 * progress dialog and post their toast back through mHandler. Sending by Bluetooth hands over to
 * BluetoothActivity, whose service reads the same static listModel.
 */
package com.valretec.listables;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valretec.listables.activities.PrefsActivity;
import com.valretec.listables.bluetooth.BluetoothActivity;
import com.valretec.listables.donate.adapters.PostEclairListGenerator;
import com.valretec.listables.donate.anim.UIAnimations;
import com.valretec.listables.donate.constants.BluetoothReceiveMode;
import com.valretec.listables.donate.constants.BluetoothSendMode;
import com.valretec.listables.donate.constants.HandlerIDs;
import com.valretec.listables.donate.constants.MenuIDs;
import com.valretec.listables.donate.constants.States;
import com.valretec.listables.donate.factories.ContactVOFactory;
import com.valretec.listables.donate.models.ContactsModelAdapter;
import com.valretec.listables.donate.util.StringUtils;
import com.valretec.listables.donate.vo.AddressVO;
import com.valretec.listables.donate.vo.ContactDisplayVO;
import com.valretec.listables.donate.vo.ContactVO;
import com.valretec.listables.donate.vo.EmailVO;
import com.valretec.listables.donate.vo.PhoneVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Objects;

/**
 * Lists the address book with ticks, and saves, e-mails, copies or sends the ticked contacts.
 */
public class Contactables extends Activity {
	private static final String TAG = "Contactables";

	/**
	 * Static, so the loaded list outlives a recreated activity. refresh nulls it to force a reload.
	 */
	public static ContactsModelAdapter listModel = null;
	private ListView mLView;
	private ViewFlipper viewFlipper;
	private TextView loadingTextView;
	private ProgressBar loadingProgBar;
	private ProgressDialog progressDialog;
	private ContactVOFactory cvoFactory;
	/**
	 * Total from LIST_TOTAL as text, used only in the loading line; empty until that message
	 * arrives.
	 */
	private String itemCount = "";

	/**
	 * Codes from PostEclairListGenerator: LIST_TOTAL total in arg1, UPDATE_PROGRESS_DIALOG one
	 * contact, LIST_LOADED done. MESSAGE_TOAST is a toast.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built with the activity on the main thread, so these cases run there
			// even when posted from worker threads.
			switch (msg.what) {
			case HandlerIDs.MESSAGE_TOAST: // toast
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case HandlerIDs.LIST_TOTAL: // total
				// For a total of 120, the bar's maximum becomes 120 and the loading line reads
				// "<loading_generic> n/120".
				itemCount = msg.arg1 + "";
				loadingProgBar.setMax(msg.arg1);
				break;
			case HandlerIDs.UPDATE_PROGRESS_DIALOG: // contact found
				ContactDisplayVO vo = (ContactDisplayVO) msg.obj;
				// The full record is added in step with the row, so contactables_id indexes both.
				listModel.addItem(vo);
				listModel.addCVOItem(cvoFactory.create(vo.id, vo.lookup));
				// Redraws the list, so rows appear while loading goes on.
				listModel.notifyDataSetChanged();
				updateLoadingText();
				break;
			case HandlerIDs.LIST_LOADED: // done
				// Flips from the loading view to the list.
				setState(States.LOADED);
				break;
			}
		}
	};

	public AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// position indexes the display rows directly; a second tap restores the old tick, and
			// the redraw shows the new box state.
			ContactDisplayVO vo = listModel.getItem(position);
			vo.setChecked(!vo.getChecked());
			listModel.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.contact_listview_layout);
		// Built before loading starts, since every UPDATE_PROGRESS_DIALOG message uses it to build
		// a full record.
		cvoFactory = new ContactVOFactory(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		loadingTextView = (TextView) findViewById(R.id.loading_text_view);
		loadingProgBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		viewFlipper.setInAnimation(UIAnimations.inSlideAnim());
		viewFlipper.setOutAnimation(UIAnimations.outSlideAnim());
		// The first view also slides in, so the loading view or the list animates on creation.
		viewFlipper.setAnimateFirstView(true);

		mLView = (ListView) findViewById(R.id.contact_list_view);
		// A null model means first launch or a refresh: a new adapter, the loading view and a
		// fresh generator run. Otherwise the loaded list is reattached and shown at once without
		// reloading.
		if (listModel == null) {
			listModel = new ContactsModelAdapter(this);
			mLView.setAdapter(listModel);
			setState(States.NONE);
			new PostEclairListGenerator(this).poplulateDisplayModel(mHandler);
		} else {
			mLView.setAdapter(listModel);
			setState(States.LOADED);
		}
		mLView.setOnItemClickListener(myClickListener);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// All items share group 0 and order 0, so they show in the order they are added.
		menu.add(0, MenuIDs.SAVE_VCARD, 0, R.string.menu_savevcard).setIcon(R.drawable.vcard);
		menu.add(0, MenuIDs.SAVE_CSV, 0, R.string.menu_savecsv).setIcon(R.drawable.csv);
		menu.add(0, MenuIDs.EMAIL, 0, R.string.menu_emailvcard).setIcon(R.drawable.email);
		menu.add(0, MenuIDs.COPT_TEXT, 0, R.string.menu_copycontacts).setIcon(R.drawable.copy);
		menu.add(0, MenuIDs.BT_MENU, 0, R.string.menu_send_bt).setIcon(R.drawable.bt_icon);
		menu.add(0, MenuIDs.REFRESH_MENU, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		// Every item but refresh needs at least one ticked contact and shows a toast otherwise.
		if (id == MenuIDs.REFRESH_MENU) {
			refresh();
		} else if (listModel.getNumberOfSelected() == 0) {
			Toast.makeText(this, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
		} else {
			// Each long job shows its dialog on the main thread first; the worker thread dismisses
			// it when done.
			switch (id) {
			case MenuIDs.SAVE_VCARD: // save vCard
				showProgressDialog(R.string.dialog_saving_contacts_title, R.string.dialog_saving_contacts_vcard_body);
				new SaveThread(false).start();
				break;
			case MenuIDs.SAVE_CSV: // save CSV
				showProgressDialog(R.string.dialog_saving_contacts_title, R.string.dialog_saving_contacts_csv_body);
				new SaveThread(true).start();
				break;
			case MenuIDs.EMAIL: // e-mail vCard
				showProgressDialog(R.string.dialog_preparing_to_email_contacts_title, R.string.dialog_preparing_to_email_contacts_body);
				new EmailVCardThread().start();
				break;
			case MenuIDs.COPT_TEXT: // copy text
				showProgressDialog(R.string.dialog_copying_contacts_title, R.string.dialog_copying_contacts_body);
				new CopyTextThread((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).start();
				break;
			case MenuIDs.BT_MENU: // bluetooth
				launchBTIntent();
				break;
			}
		}
		// The base call's result is returned for every item, handled or not.
		return super.onMenuItemSelected(featureId, item);
	}

	public void refresh() {
		// Clearing the adapter and the static reference makes the onCreate call below take the
		// loading branch, so the same activity reloads its layout, views and contacts.
		listModel.reset();
		listModel = null;
		onCreate(null);
	}

	/**
	 * Child 0 is the loading view and child 1 the list; each branch flips only from the other.
	 */
	private void setState(String state) {
		if (state.equals(States.NONE)) {
			if (viewFlipper.getDisplayedChild() == 1) {
				viewFlipper.showNext();
			}
		} else if (viewFlipper.getDisplayedChild() == 0) {
			// Any state other than NONE shows the list; for example LOADED while child 0 is shown
			// flips to child 1, and a second LOADED does nothing.
			viewFlipper.showNext();
		}
	}

	private void updateLoadingText() {
		// After 30 of 120 contacts the bar is at 30 and the text ends " 30/120"; before LIST_TOTAL
		// the part after the slash is empty.
		loadingProgBar.setProgress(listModel.getCount());
		loadingTextView.setText(getString(R.string.loading_generic) + " " + listModel.getCount() + "/" + itemCount);
	}

	private void showProgressDialog(int title, int body) {
		// Each call makes a new dialog and keeps only the latest in progressDialog, which
		// dismissProgressDialog closes.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(title));
		progressDialog.setMessage(getString(body));
		progressDialog.setIcon(R.drawable.people_and_book_icon);
		progressDialog.show();
	}

	protected void dismissProgressDialog() {
		// Called from the worker threads; a null, closed or failing dialog is passed over, so the
		// thread still posts its toast.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void launchBTIntent() {
		Intent i = new Intent(this, BluetoothActivity.class);
		// Modes go through static fields, so they are set before the activity starts.
		BluetoothActivity.sendMode = BluetoothSendMode.CONTACTS;
		BluetoothActivity.recieveMode = BluetoothReceiveMode.NONE;
		startActivityForResult(i, 0);
	}

	/**
	 * One vCard for each ticked contact: name, each phone and e-mail with its type, each address,
	 * company.
	 */
	String getVCardString() {
		StringBuilder sb = new StringBuilder();
		for (ContactVO cvo : listModel.getSelectedAsList()) {
			sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
			// The full name fills the given-name part of N, leaving the family part empty, and is
			// repeated as FN; every line ends in CRLF.
			sb.append("N:;").append(cvo.getFullName()).append(";;;\r\n");
			sb.append("FN:").append(cvo.getFullName()).append("\r\n");
			for (PhoneVO pvo : cvo.phoneVOList) {
				// One TEL line for each phone, such as "TEL;TYPE=<type>:<number>", with the type
				// written as stored.
				sb.append("TEL;TYPE=").append(pvo.type).append(":").append(pvo.number).append("\r\n");
			}
			for (EmailVO evo : cvo.emailVOList) {
				sb.append("EMAIL;TYPE=").append(evo.type).append(":").append(evo.email).append("\r\n");
			}
			// PO box and extended parts stay empty; with only street S and city C set, the line
			// ends ":;;S;C;;;".
			for (AddressVO avo : cvo.addressVOList) {
				// A part the provider never had comes back null and is written empty.
				sb.append("ADR;TYPE=").append(avo.type).append(":;;").append(Objects.toString(avo.street, "")).append(";")
						.append(Objects.toString(avo.city, "")).append(";").append(Objects.toString(avo.regionState, "")).append(";")
						.append(Objects.toString(avo.zip, "")).append(";").append(Objects.toString(avo.country, "")).append("\r\n");
			}
			// ORG is written only when hasCompany is set.
			if (cvo.hasCompany) {
				sb.append("ORG:").append(cvo.getFullCompany()).append("\r\n");
			}
			sb.append("END:VCARD\r\n");
		}
		// No ticked contacts gives an empty string; the menu stops that case before any thread
		// starts.
		return sb.toString();
	}

	/**
	 * A header and a row for each ticked contact, with the first phone, e-mail and address. Text
	 * fields lose their commas, periods and line feeds so they cannot break the row. With the Google
	 * CSV setting on, the columns are the ones Google Contacts imports.
	 */
	String getCSVString() {
		// Read on every call, so a changed setting applies to the next export.
		SharedPreferences settings = getSharedPreferences(PrefsActivity.PREFS_NAME, MODE_PRIVATE);
		boolean google = settings.getBoolean(PrefsActivity.USE_GOOGLE_CSV_FORMAT, false);
		StringBuilder sb = new StringBuilder(google
				? "Name,Phone 1 - Type,Phone 1 - Value,E-mail 1 - Type,E-mail 1 - Value,Address 1 - Type,Address 1 - Formatted,Organization 1 - Name\n"
				: "Name,Phone,E-mail,Address,Company\n");
		for (ContactVO cvo : listModel.getSelectedAsList()) {
			// A contact without a phone, e-mail or address gets a newly constructed VO for that
			// column, so the row still has as many fields as the header.
			PhoneVO pvo = cvo.phoneVOList.isEmpty() ? new PhoneVO() : cvo.phoneVOList.get(0);
			EmailVO evo = cvo.emailVOList.isEmpty() ? new EmailVO() : cvo.emailVOList.get(0);
			AddressVO avo = cvo.addressVOList.isEmpty() ? new AddressVO() : cvo.addressVOList.get(0);
			// Only these three fields are stripped; phone, e-mail and type values are written as
			// stored.
			String name = StringUtils.removeCommaPeriodAndLF(cvo.getFullName());
			String address = StringUtils.removeCommaPeriodAndLF(avo.fullAddress);
			String company = StringUtils.removeCommaPeriodAndLF(cvo.getFullCompany());
			if (google) {
				// Eight fields in the header's order: name, phone type and value, e-mail type and
				// value, address type and text, company.
				sb.append(name + "," + pvo.type + "," + pvo.number + "," + evo.type + "," + evo.email + ","
						+ avo.type + "," + address + "," + company + "\n");
			} else {
				// Five fields matching the short header: name, first phone, first e-mail, address,
				// company.
				sb.append(name + "," + pvo.number + "," + evo.email + "," + address + "," + company + "\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes to <external storage>/<folder_name>/<contacts_folder>/filename; null when the write
	 * fails.
	 */
	private File writeFileToSD(String filename, String body) {
		File directory = new File(Environment.getExternalStorageDirectory(), getString(R.string.folder_name));
		// mkdir does nothing when the folder exists; if a folder cannot be made, the write below
		// fails and null is returned.
		directory.mkdir();
		File subdirectory = new File(directory, getString(R.string.contacts_folder));
		subdirectory.mkdir();
		File myFile = new File(subdirectory, filename);
		try {
			// The stream replaces any file of the same name and writes UTF-8.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(myFile), "utf8"));
			out.write(body);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Callers turn a null result into the error toast.
			return null;
		}
		return myFile;
	}

	private class SaveThread extends Thread {
		private final boolean csv;

		public SaveThread(boolean csv) {
			this.csv = csv;
		}

		public void run() {
			// csv picks both the file name and the text builder; the text is built on this thread.
			File f = csv ? writeFileToSD("My_Contacts.csv", getCSVString())
					: writeFileToSD("My_Contacts.vcf", getVCardString());
			dismissProgressDialog();
			// A failed write maps to error_saving_vcard for either format; success maps to the
			// format's own toast.
			int toast = f == null ? R.string.error_saving_vcard
					: csv ? R.string.toast_savecontactcsv : R.string.toast_savecontact;
			// The toast goes through mHandler, since this is not the main thread.
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, getString(toast)).sendToTarget();
		}
	}

	private class EmailVCardThread extends Thread {
		public void run() {
			// Uses the same file name as saving a vCard, replacing any earlier save.
			File f = writeFileToSD("My_Contacts.vcf", getVCardString());
			dismissProgressDialog();
			if (f == null) {
				mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, getString(R.string.error_saving_vcard)).sendToTarget();
				return;
			}
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/x-vcard");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_contacts));
			// The file is attached as a file URI under the vCard MIME type; the chooser lets the
			// user pick the sending app.
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			startActivity(Intent.createChooser(emailIntent, "Choose email \n(Gmail recommended!)"));
		}
	}

	private class CopyTextThread extends Thread {
		private final ClipboardManager cm;

		public CopyTextThread(ClipboardManager cm) {
			this.cm = cm;
		}

		public void run() {
			StringBuilder sb = new StringBuilder();
			// Each ticked contact's plain text is followed by a newline.
			List<ContactVO> list = listModel.getSelectedAsList();
			for (ContactVO cvo : list) {
				sb.append(cvo.getFormattedPlainText()).append("\n");
			}
			// The clipboard manager was fetched on the main thread in onMenuItemSelected and
			// handed in.
			cm.setText(sb.toString());
			dismissProgressDialog();
			mHandler.obtainMessage(HandlerIDs.MESSAGE_TOAST, getString(R.string.toast_copycontacts)).sendToTarget();
		}
	}
}
