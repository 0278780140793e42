/*
 * Looks up verses in quran_ur.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Ur extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_ur.json", "translation", surah, verse);
    }
}
