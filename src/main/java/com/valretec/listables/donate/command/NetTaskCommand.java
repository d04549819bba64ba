/*
 * ICommand implementation whose exec() has an empty body, so calling it has no effect.
 */
package com.valretec.listables.donate.command;

import com.valretec.listables.donate.interfaces.ICommand;

public class NetTaskCommand implements ICommand {
    private Runnable runnable = null;
    
    @Override public void exec() {
    }
}
