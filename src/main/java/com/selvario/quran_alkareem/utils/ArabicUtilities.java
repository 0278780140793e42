/*
 * reshape turns Arabic text into contextual presentation forms with ICU's ArabicShaping on API 24
 * and later. It returns the input itself when that is null, the platform is older or shaping
 * throws. isHarakate tests a char against U+064B–U+065F, U+0670 and U+06D6–U+06ED.
 */
package com.selvario.quran_alkareem.utils;

import android.icu.text.ArabicShaping;
import android.os.Build;
import android.util.Log;

public class ArabicUtilities
{

    public static String reshape(String text)
    {
        if (text == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return text;
        try
        {
            return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL
                    | ArabicShaping.LENGTH_GROW_SHRINK).shape(text);
        }
        catch (Exception e)
        {
            Log.e("", "reshape failed: " + e);
            return text;
        }
    }

    public static boolean isHarakate(char c)
    {
        return (c >= '\u064B' && c <= '\u065F') || c == '\u0670' || (c >= '\u06D6' && c <= '\u06ED');
    }
}
