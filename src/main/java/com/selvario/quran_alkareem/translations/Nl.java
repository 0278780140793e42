/*
 * Looks up verses in quran_nl.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Nl extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_nl.json", "translation", surah, verse);
    }
}
