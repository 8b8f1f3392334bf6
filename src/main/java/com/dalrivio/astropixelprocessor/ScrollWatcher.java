/*
 * Worker that marks the console panel's mouse as down and pressed, sets autoScroll by whether the
 * vertical scroll bar is at the bottom, waits half a second, then clears mouseDown; it always
 * yields null.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.SwingWorker;

class ScrollWatcher extends SwingWorker {

    final ConsolePanel c_panel;

    ScrollWatcher(ConsolePanel p){
        c_panel = p;
    }

    protected double[] pollScrollPosition(){

        c_panel.mouseDown = true;
        c_panel.mousePressed = true;

        int scroll_length = c_panel.scrollPane.getVerticalScrollBar().getModel().getMaximum();
        int thumb_height = c_panel.scrollPane.getVerticalScrollBar().getModel().getExtent();
        // With maximum 1000 and extent 200 the bound is 799: a value of 798 turns autoScroll off
        // and 799 turns it on.
        if(c_panel.scrollPane.getVerticalScrollBar().getValue() < (scroll_length - thumb_height) - 1){
            if(c_panel.autoScroll)
                c_panel.autoScroll = false;
        }
        else{
            if(!c_panel.autoScroll)
                c_panel.autoScroll=true;
        }

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // An interrupt returns early and leaves mouseDown true.
            return null;
        }

        c_panel.mouseDown = false;

        return null;
    }

    @Override
    protected Object doInBackground() {

        return pollScrollPosition();

    }

}
