/*
 * Builds a one-column list dialog from the reader's prompt lines and gives each row's reader
 * number to the click listener.
 */
package com.zallatia.device.sdkdemo;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Runs on the UI thread when the reader asks for a language (lcdDisplay with the menu): lists the
 * prompt's lines in dlgLanguageMenu; the pick goes back to the reader through LanguagePickListener.
 */
class ShowLanguageMenu implements Runnable {
    final UnifiedSDK_Demo.SdkDemoFragment fragment;
    final String[] lines;

    ShowLanguageMenu(UnifiedSDK_Demo.SdkDemoFragment fragment, String[] lines) {
        this.fragment = fragment;
        this.lines = lines;
    }

    public void run() {
        // one entry per row: the reader numbers its lines from 1 ("1. English", "2. French", ...)
        int[] lineNum = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            lineNum[i] = i + 1;
        }
        ListView list = new ListView(this.fragment.getActivity());
        // The adapter shows the strings in lines as they are, so row i is lines[i] and maps to
        // lineNum[i], which is i + 1.
        list.setAdapter(new ArrayAdapter<String>(this.fragment.getActivity(), android.R.layout.simple_list_item_1, lines));
        list.setOnItemClickListener(new LanguagePickListener(this, lineNum));
        // Stored on the fragment before show so LanguagePickListener can dismiss it; a menu shown
        // while another is open overwrites this field.
        this.fragment.dlgLanguageMenu = new AlertDialog.Builder(this.fragment.getActivity()).setView(list).create();
        this.fragment.dlgLanguageMenu.show();
    }
}
