package com.wellarex.game;

import androidx.core.content.FileProvider;

/** FileProvider that hands the downloaded update APK to the installer. */
public class UpdateFileProvider extends FileProvider {}
