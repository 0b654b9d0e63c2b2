package ru.mimerio.thermal;

public final class R {
	private R() {}
}
