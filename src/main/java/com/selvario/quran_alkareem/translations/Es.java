/*
 * Looks up verses in quran_es.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Es extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_es.json", "translation", surah, verse);
    }
}
