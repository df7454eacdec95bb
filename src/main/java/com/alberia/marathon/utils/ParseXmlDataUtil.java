package com.alberia.marathon.utils;

import android.content.Context;
import android.util.Xml;

import com.alberia.marathon.entity.ProvinceModel;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the provinces and their cities from assets/province_data.xml:
 * {@code <root><province name="..."><city name="..."/>...</province>...</root>}.
 */
public class ParseXmlDataUtil {

    public static final String PROVINCE_FILE = "province_data.xml";

    /**
     * The provinces in file order, each with its cities in file order. An unreadable file gives
     * the provinces read so far (an empty list at worst), never null.
     */
    public static List<ProvinceModel> parseXmlDataFromAssets(Context context) {
        List<ProvinceModel> provinces = new ArrayList<>();
        InputStream in = null;
        try {
            in = context.getAssets().open(PROVINCE_FILE);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            ProvinceModel current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                if ("province".equals(parser.getName())) {
                    current = new ProvinceModel(name);
                    provinces.add(current);
                } else if ("city".equals(parser.getName()) && current != null) {
                    current.getCityList().add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return provinces;
    }
}
