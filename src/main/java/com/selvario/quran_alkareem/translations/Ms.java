/*
 * Looks up verses in quran_ms.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Ms extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_ms.json", "translation", surah, verse);
    }
}
