// Stand-in for the old pdfbox-android location of PDFBoxResourceLoader (not served by any registry): hands on to the served com.tom_roush.pdfbox.android.PDFBoxResourceLoader.
package com.tom_roush.pdfbox.util;

import android.content.Context;

public class PDFBoxResourceLoader {

    public static void init(Context context) {
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);
    }
}
