package com.dalvodor.wallpaper.task;

/** Stands for a PageLoadTask that has been started and not yet finished. */
public class LoadHandle {
	private final PageLoadTask task;

	LoadHandle(PageLoadTask task) {
		this.task = task;
	}
}
