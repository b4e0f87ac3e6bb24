package com.dalvodor.wallpaper.task;

/** Stands for a PageLoadTask that has been started and not yet finished. */
public class LoadHandle {
}
