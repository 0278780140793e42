/*
 * Looks up verses in quran_en3.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class En3 extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_en3.json", "translation", surah, verse);
    }
}
