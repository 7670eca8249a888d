package com.talbevio.launcher.categories;

/** An app's category, the type of recommendedInstall's (unread) category parameter. */
public class AppCategory {
}
