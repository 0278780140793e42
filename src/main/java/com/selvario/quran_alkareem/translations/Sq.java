/*
 * Looks up verses in quran_sq.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Sq extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_sq.json", "translation", surah, verse);
    }
}
