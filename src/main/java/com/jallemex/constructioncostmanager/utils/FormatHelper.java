package com.jallemex.constructioncostmanager.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Amounts are shown with the locale's separators but always edited and parsed with "." as the
 * decimal point.
 */
public class FormatHelper {

    /*
        Hilfsfunktionen um Geldbeträge so zu formatieren wie sie benötigt werden
     */
    public String parseDoubleToStringAmount(Double tmp) {
        //aus Double wird -> String für Textfeld ohne €
        DecimalFormat df = new DecimalFormat("###,###,##0.00");
        // Uses the default locale's symbols. Example: 1234.5 becomes "1,234.50" in an English
        // locale and "1.234,50" in a German one.
        return df.format(tmp);
    }

    public String parseDoubleToStringAmountForEdit(Double tmp) {
        //aus Double wird -> String für EditView ist ohne 1000er punkte möglich aber immer . statt , bei Kommazahlen
        DecimalFormat df = new DecimalFormat("#0.00");
        // There is no grouping, so the only comma can be a decimal separator. Example: "1234,50"
        // becomes "1234.50".
        return df.format(tmp).replace(",", ".");
    }

    public String parseFloatToStringAmountForEdit(Float tmp) {
        //aus Float wird -> String für EditView ist ohne 1000er punkte möglich aber immer . statt , bei Kommazahlen
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(tmp).replace(",", ".");
    }

    public Double parseStringToDoubleAmount(String tmp) {
        //aus String wird -> Double, , wird durch . ersetzt
        return Double.parseDouble(tmp.replace(",", "."));
    }

    public Float parseStringToFloatAmount(String tmp) {
        //aus String wird -> Float, , wird durch . ersetzt
        return Float.parseFloat(tmp.replace(",", "."));
    }

    /*
        Removes the locale grouping separator and replaces the locale decimal separator with .
     */
    public Double parseStringToDoubleAmountFromView(String tmp) {
        String decimalSeparatorOld = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        String groupingSeparator = String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
        // Example in a German locale: "1.234,50" has the "." removed, giving "1234,50", and then
        // becomes "1234.50".
        return Double.parseDouble(tmp.replace(groupingSeparator, "").replace(decimalSeparatorOld, "."));
    }


}
