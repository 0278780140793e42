/*
 * Looks up verses in quran_de.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class De extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_de.json", "translation", surah, verse);
    }
}
