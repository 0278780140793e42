/*
 * Looks up verses in quran_en2.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class En2 extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_en2.json", "translation", surah, verse);
    }
}
