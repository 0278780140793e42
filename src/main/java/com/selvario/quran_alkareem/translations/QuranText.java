package com.selvario.quran_alkareem.translations;

import android.util.Log;

import org.json.JSONArray;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Reads the verses of one quran-json file from /quran/ on the class path, once per process.
 */
public class QuranText
{
    /**
     * The key is the file name alone, so a file keeps the field of its first caller. A failed load
     * is cached too and is never retried.
     */
    private static final Map<String, String[][]> CACHE = new HashMap<>();

    /**
     * Surah -1 is the basmala, surah 0 holds Al-Fatiha from its verse 2, any other surah s is sura s+1;
     * "" when out of range or when the file is missing.
     */
    public static synchronized String verse(String file, String field, int surah, int verse)
    {
        String[][] text = CACHE.get(file);
        if (text == null)
        {
            text = load(file, field);
            CACHE.put(file, text);
        }
        // For example, (-1, 0) reads text[0][0], (0, 0) reads text[0][1], and (1, 0) reads
        // text[1][0].
        if (surah == -1)
            surah = 0;
        else if (surah == 0)
            verse++;
        if (surah < 0 || surah >= text.length || verse < 0 || verse >= text[surah].length)
            return "";
        return text[surah][verse];
    }

    private static String[][] load(String file, String field)
    {
        try (InputStream stream = QuranText.class.getResourceAsStream("/quran/" + file))
        {
            if (stream == null)
                throw new FileNotFoundException("/quran/" + file);
            // The "\A" delimiter makes the whole stream a single token. An empty file makes next()
            // throw, and the text becomes empty.
            JSONArray suras = new JSONArray(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
            String[][] text = new String[suras.length()][];
            for (int s = 0; s < text.length; s++)
            {
                JSONArray verses = suras.getJSONObject(s).getJSONArray("verses");
                text[s] = new String[verses.length()];
                for (int v = 0; v < text[s].length; v++)
                    text[s][v] = verses.getJSONObject(v).optString(field);
            }
            return text;
        }
        catch (Exception e)
        {
            Log.e("", "no Quran text, its verses are empty: " + e);
            // With no suras, every lookup fails the range check and returns "".
            return new String[0][];
        }
    }
}
