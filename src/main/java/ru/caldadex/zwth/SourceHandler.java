/*
 * Loads source elements from an XML stream into an SQLite database as SAX callbacks arrive. Each
 * source's attributes give its city and source ids, and its text becomes the source's path. A city
 * row is inserted whenever city_id differs from the previous source's, so sources are expected
 * grouped by city. Each finished source is inserted, and the city's number_of_sources is rewritten
 * with a running count that restarts with every new city row.
 */
package ru.caldadex.zwth;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SourceHandler extends DefaultHandler{
    private boolean startSource;
    /**
     * City of the latest source, -1 before the first; compared to detect a change of city.
     */
    private int cityId;
    private int sourceId;
    private int number;
    private StringBuilder sourcePath;
    private SQLiteDatabase db;
    private Context context;

    SourceHandler(Context context , SQLiteDatabase db) {
        sourcePath = new StringBuilder();
        sourceId = -1;
        cityId = -1;
        startSource = false;
        number = 0;
        this.db = db;
        this.context = context;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        try {
            super.startElement(uri, localName, qName, attributes);
            if (localName.equalsIgnoreCase("source")) {
                startSource = true;
                // Example: city ids 5, 5, 7 insert city 5 once with counts 1 then 2, then city 7
                // with 1. A city seen again later calls addCity again, and its count restarts at
                // 0.
                if (cityId != Integer.parseInt(attributes.getValue("city_id").toString())) {
                    addCity(Integer.parseInt(attributes.getValue("city_id").toString()),
                            attributes.getValue("city_name").toString(),
                            Integer.parseInt(attributes.getValue("region_id").toString()));
                }
                cityId = Integer.parseInt(attributes.getValue("city_id").toString());
                sourceId = Integer.parseInt(attributes.getValue("id").toString());
            } else {
                // Any other start tag ends text collection, and the source holding it is then not
                // inserted, since endElement sees startSource false.
                startSource = false;
            }
        } catch(SAXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        try {
            super.endElement(uri, localName, qName);
            if (localName.equalsIgnoreCase("source")) {
                if (startSource) {
                    addSource();
                }
                // The text after a source's end is no part of the next source's path.
                startSource = false;
            }

        } catch(SAXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            super.characters(ch, start, length);
            if (startSource) {
                // SAX may split one text node over several calls; appending joins them.
                sourcePath.append(ch, start, length);
            }
        } catch(SAXException e) {
            e.printStackTrace();
        }
    }

    private void addCity(int id , String name , int regionId) {
        ContentValues cv = new ContentValues();
        cv.put("city",name);
        cv.put("city_lower",name.toLowerCase());
        cv.put("region_id",regionId);
        cv.put("_id",id);
        db.insert("city",null,cv);
        number = 0;
    }

    private void addSource() {
        ContentValues cv = new ContentValues();
        cv.put("city_id",cityId);
        cv.put("_id",sourceId);
        cv.put("path",sourcePath.toString());
        db.insert("source",null,cv);
        updateNumberOfSources();
        sourcePath = new StringBuilder();
    }

    private void updateNumberOfSources(){
        // Pre-increment, so a city's first source writes 1; the row ends holding that city's
        // count.
        ++number;
        ContentValues cv = new ContentValues();
        cv.put("number_of_sources",number);
        db.update("city",cv,"_id = ?",new String[] {""+cityId});
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
