package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jallemex.constructioncostmanager.Database.BankForparticularPropertyDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Builds a semicolon-separated report nested property, topic, position, with the first payment of
 * each position beside it.
 */
public class CsvReport {
    private static FormatHelper fHelper = new FormatHelper();

    public static boolean createCsv(Context context, String path) throws Exception {
        Log.i("ccm","Create the csv report - Started");
        Log.i("ccm","Version: 1.1.10 | VersionCode: 72");

        StringBuilder data = new StringBuilder();
        //Collect all data in a string, to prevent writing to file for maximum amount of times
        //as this causes heavy performance issues while printing
        Log.i("ccm","Collect all data - Started");
        List<PropertyDatabase> allPropertyData = PropertyDatabase.listAll(PropertyDatabase.class);
        // Rebuilt for every position; only the current position's bank rows are ever in it.
        String[][] pdfTable= null;
        if (allPropertyData.size()>0) {
            // Rows are numbered by level: "1." property, "1.2." topic, "1.2.3." position.
            for (int i = 0; i < allPropertyData.size(); i++)
        {
            //Property
            data.append(";"+context.getResources().getString(R.string.property_pdf)+";"+context.getResources().getString(R.string.estimate_cost)+";"+context.getResources().getString(R.string.budget_used)+"\n");
            data.append((i +1)+". ;" + allPropertyData.get(i).getPropertyName()+ ";" + allPropertyData.get(i).getEstimateCost()+ ";" + allPropertyData.get(i).getUsed() + "\n");
            //NextLevel - Topic-------------------------------------------------->
            List<TopicDatabase> allTopicData = TopicDatabase.find(TopicDatabase.class, "property_Name = ?", allPropertyData.get(i).getPropertyName());
            if (allTopicData.size()>0){
                for (int j = 0; j < allTopicData.size(); j++) {
                    //Topic
                    data.append(";"+context.getResources().getString(R.string.topic_pdf)+";"+context.getResources().getString(R.string.estimate_cost)+";"+context.getResources().getString(R.string.budget_used)+"\n");
                    data.append((i +1)+"."+(j +1)+". "+";" + allTopicData.get(j).getTopicName()+ ";" + allTopicData.get(j).getBudgetPlaned() + ";"+allTopicData.get(j).getBudgetUsed() +"\n");
                    Log.d("ccm","Topic: "+(i +1)+"."+(j +1)+".");

                    //NextLevel - Position---------------------------->
                    List<PositionDatabase> allPositionData = PositionDatabase.find(PositionDatabase.class,
                            "topic_Name = ? and property_Name = ? ",
                            allTopicData.get(j).getTopicName(), allPropertyData.get(i).getPropertyName());
                    if (allPositionData.size()>0) {
                        for (int k = 0; k < allPositionData.size(); k++)
                        {
                            //fill pdf array with bank data in right format
                            pdfTable=getBankTableAsArray(context,BankForparticularPropertyDatabase.find(BankForparticularPropertyDatabase.class,
                                    "topic_Name = ? and property_Name = ? and position_name = ?",
                                    allPositionData.get(k).getTopicName(),
                                    allPositionData.get(k).getPropertyName(),
                                    allPositionData.get(k).getPositionName()));
                            // Bank header columns come from row 0, which is the same for every
                            // position, so the first position's table serves for the header.
                            if (k==0)
                            {
                                //only at first component print a header for following positions
                                data.append(";"+context.getResources().getString(R.string.position_pdf)+";"+context.getResources().getString(R.string.estimate_cost)+";"+context.getResources().getString(R.string.budget_used)+";;"+pdfTable[0][0]+";"+pdfTable[0][1]+";"+pdfTable[0][2]+";"+pdfTable[0][3]+"\n");
                            }
                            //Position
                            data.append((i +1)+"."+(j +1)+"."+(k +1)+". "+";" + allPositionData.get(k).getPositionName()+ ";" + allPositionData.get(k).getEstimateCost() + ";"+allPositionData.get(k).getTotalPaid() +";"+ ";"+pdfTable[1][0]+";"+pdfTable[1][1]+";"+pdfTable[1][2]+";"+pdfTable[1][3]+"\n");
                            Log.d("ccm","Position: "+(i +1)+"."+(j +1)+"."+(k +1)+".");
                        }
                    }
                    else{
                        //No Positions for current topic
                        Log.d("ccm","====position data is 0====");
                    }
                }
            }
            else {
                //No Topics for current property
                Log.d("ccm","====topic data is 0====");
            }
            // A blank line separates properties.
            data.append("\n");
        }
    }
    else
    {
        //Cancle task if no data for export is available
        Log.d("ccm","====property data is 0====");
        // No file is created when there are no properties; false tells the caller nothing was
        // written.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.hint__pdf_no_data_found,Toast.LENGTH_SHORT).show());
        return false;

    }
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        Locale currentLocale = context.getResources().getConfiguration().locale;
        //Creates the report file name
        String reportName="CCM-Report_" +DateHelper.convertToStringForFileName(Calendar.getInstance().getTime());

    File csvFile;
        OutputStreamWriter myOutWriter = null;
        // Above API 21 createTempFile adds a unique number between prefix and ".csv", so reports
        // never overwrite each other; the older branch reuses a fixed name.
        if(Build.VERSION.SDK_INT > 21){
            //Greater than android 5.0
            csvFile=File.createTempFile(reportName,".csv", Constant.getWorkingDirectoryPdf(context));}
        else{
            //Works for Android <5
            csvFile = new File(Constant.getWorkingDirectoryPdf(context).getAbsolutePath()+ "/" + reportName+".csv");
            if (!csvFile.exists()) {
                csvFile.createNewFile();
            }
        }

        try {
            myOutWriter = new OutputStreamWriter(new FileOutputStream(csvFile),"ISO-8859-1");
        } catch (IOException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Failure", Toast.LENGTH_SHORT).show());
            return false;
        }
        //Using OutputStreamWriter with a fixed charset to keep special characters intact


        //output the csv and close it
        try {
            myOutWriter.write(data.toString());
        } finally {
            // Closing flushes the buffered text; without it the file can end up empty or cut short.
            myOutWriter.close();
        }

        Log.i("ccm","Create the csv report - Finished");
        return true;
    }



    /**This methods returns a new array with a size
     * of param bankData.lenght
     * and header informations but only if bankdata>0;
     * otherwise it gets the header title + there is no bankaccount.
     * @return String-Array ([header/content][amount/content])
     * @param bankData.*/

    public static String[][] getBankTableAsArray(Context context, List<BankForparticularPropertyDatabase> bankData) {
        //Dynamically create array with rows, which are needed for the bank report
        //Plus one header row;
        String[][] bankTableContent = new String[bankData.size()+1][4];
        // Returned instead of a one-row table when there are no payments, so callers can always
        // read rows 0 and 1.
        String[][] emptyTable = new String[2][4];

        // Example: 3 payments give a 4x4 table, header plus 3 rows; 0 payments give the 2x4
        // placeholder.
        if (bankData.size()==0){
            //No bank entries --> fill empty table with header informations....
            emptyTable[0][0]=context.getResources().getString(R.string.bank_pdf);
            emptyTable[0][1]=context.getResources().getString(R.string.paid_cost);
            emptyTable[0][2]=context.getResources().getString(R.string.date_payed_pdf);
            emptyTable[0][3]=context.getResources().getString(R.string.title_note);
            //... and no entries
            emptyTable[1][0]=context.getResources().getString(R.string.bank_pdf_no_payment);
            // Amount is the literal "0", not formatted through FormatHelper like real amounts.
            emptyTable[1][1]="0";
            emptyTable[1][2]="";
            emptyTable[1][3]="";
            //Return the empty table with 2 headers
            return emptyTable;
        }
        else
        {
            //There are elements in bankdata
            bankTableContent[0][0]=context.getResources().getString(R.string.bank_pdf);
            bankTableContent[0][1]=context.getResources().getString(R.string.paid_cost);
            bankTableContent[0][2]=context.getResources().getString(R.string.date_payed_pdf);
            bankTableContent[0][3]=context.getResources().getString(R.string.title_note);
            // Data starts at row i+1 because row 0 holds the header.
            for (int i = 0; i < bankData.size(); i++)
            {
                //Fill the position 1. with 0-4
                bankTableContent[i+1][0]=cleanupStringForPdf(bankData.get(i).getBankName());
                bankTableContent[i+1][1]=fHelper.parseDoubleToStringAmount(bankData.get(i).getUsedAmount());
                // The paid date is copied as stored; unlike the name and note, it gets no
                // line-break cleanup.
                bankTableContent[i+1][2]= bankData.get(i).getPaidDate();
                //remove line breaks and replace them with special char for pdf
                bankTableContent[i+1][3] = cleanupStringForPdf(bankData.get(i).getNote());
            }
            return bankTableContent;
        }

    }

    /**
     * Replaces the line breaks of text strings with the special char '\ufffd'.
     * "\r\n" is replaced first, then any remaining "\n" and "\r".
     * @param  inputString (space, single return or new line)
     * @return inputString without any return* char which is replaced with the spec. char*/
    private static String cleanupStringForPdf(String inputString){
        //Remove return+newline, newline or return
        inputString = inputString.replace("\r\n", "\ufffd").replace("\n", "\ufffd").replace("\r", "\ufffd");
        return inputString;
    }
}
