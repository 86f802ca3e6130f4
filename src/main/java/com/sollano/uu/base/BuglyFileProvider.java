/*
 * FileProvider subclass with a public no-arg constructor and no added behavior.
 */
package com.sollano.uu.base;

import android.support.v4.content.FileProvider;

public class BuglyFileProvider extends FileProvider
{
    public BuglyFileProvider()
    {
    }
}
