/*
 * Looks up verses in quran_zh.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Zh extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_zh.json", "translation", surah, verse);
    }
}
