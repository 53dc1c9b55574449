/*
 * Subclass of the support FileProvider that adds nothing and inherits all behaviour.
 */
package com.mivorio.dev612866.app1032344;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {}
