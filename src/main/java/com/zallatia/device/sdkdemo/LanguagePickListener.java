/*
 * Takes the row picked in the language dialog, sends its line number back to the reader as the
 * menu's answer, then closes the dialog and drops the fragment's handle to it.
 */
package com.zallatia.device.sdkdemo;

import android.view.View;
import android.widget.AdapterView;

class LanguagePickListener implements AdapterView.OnItemClickListener {
    final int[] lineNum;
    final ShowLanguageMenu outer;

    LanguagePickListener(ShowLanguageMenu outer, int[] lineNum) {
        this.outer = outer;
        this.lineNum = lineNum;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes lineNum, so it needs one entry per row; & 255 sends only the
        // low byte, e.g. 300 sends 44.
        this.outer.fragment.device.emv_lcdControlResponse((byte) UnifiedSDK_Demo.SdkDemoFragment.LCD_MODE_LANGUAGE_MENU, (byte) (this.lineNum[position] & 255));
        // Dismissing first and nulling after leaves the fragment holding no closed dialog.
        this.outer.fragment.dlgLanguageMenu.dismiss();
        this.outer.fragment.dlgLanguageMenu = null;
    }
}
