/*
 * Looks up verses in quran.json's text field through QuranText's cached loader.
 */
package com.selvario.quran_alkareem.translations;

public class Ar extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran.json", "text", surah, verse);
    }
}
