/*
 * Loads venues from a bundled raw CSV resource: the inner CSVFile splits each line on semicolons,
 * and getVenues maps the columns into Venue objects. Any parsing error ends the loop, and the
 * venues built up to that row are returned.
 */
package com.torrizo.woco.android.footprint.util;

import android.content.Context;
import android.util.Log;

import com.torrizo.woco.android.footprint.R;
import com.torrizo.woco.android.footprint.types.Venue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TopVenueCSVReader {

    private static final String CLASSTAG = "TopVenueCSVReader";

    private Context context;

    public TopVenueCSVReader(Context context){
        this.context = context;
    }

    public ArrayList<Venue> getVenues(){
        ArrayList<Venue> result = new ArrayList<>();
        // The stream is handed to CSVFile, whose read closes it in its finally block.
        InputStream inputStream = context.getResources().openRawResource(R.raw.cph_top_venues);
        CSVFile wocoVenues;

        try{
            wocoVenues = new CSVFile(inputStream);
            wocoVenues.setSeparator(";");

            ArrayList<String[]> venuesAsStringArray = wocoVenues.read();

            // Column 0 is latitude, 1 longitude and 3 the integer ID, while 2 and 4 are passed
            // through as text; the row "55.67;12.56;A;17;b" becomes Venue(17, "A", 55.67f, 12.56f,
            // "b").
            for (String currentVenue[] : venuesAsStringArray) {

                String venueId = currentVenue[3];
                String latitude = currentVenue[0];
                String longitude = currentVenue[1];

                Venue v = new Venue(Integer.parseInt(venueId),
                        currentVenue[2],
                        Float.parseFloat(latitude),
                        Float.parseFloat(longitude),
                        currentVenue[4]);
                result.add(v);
            }

        }catch(IndexOutOfBoundsException e){
            Log.w(CLASSTAG, "Index in CSV out of bounds");
        }catch(NumberFormatException e){
            Log.w(CLASSTAG, "Numberformatexception while parsing CSV");
            e.printStackTrace();
        }catch(RuntimeException e){
            Log.w(CLASSTAG, "Failed to read CSV File");
        }

        return result;
    }


    /**
     * CSV File Parser class.
     *
     */
    private class CSVFile {

        private static final String CLASSTAG = "CSVFile";

        private String separator;
        InputStream inputStream;

        CSVFile(InputStream inputStream){
            separator = ",";
            this.inputStream = inputStream;
        }

        ArrayList<String[]> read(){

            ArrayList<String[]> resultList = new ArrayList<String[]>();
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String csvLine;
                while ((csvLine = reader.readLine()) != null) {
                    // split takes a regular expression and drops trailing empty fields, so "a;b;;"
                    // gives two elements, which can make a row too short for getVenues.
                    String[] row = csvLine.split(separator);
                    resultList.add(row);
                }
            }
            catch (IOException ex) {
                throw new RuntimeException("Error in reading CSV file: "+ex);
            }
            finally {
                try {
                    // Closing in finally releases the stream even when reading fails.
                    inputStream.close();
                }
                catch (IOException e) {
                    Log.d(CLASSTAG, "Error while closing input stream: " + e);
                }
            }
            return resultList;
        }

        void setSeparator(String separator){
            this.separator = separator;
        }
    }

}
