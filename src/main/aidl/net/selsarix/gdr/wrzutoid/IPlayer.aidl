package net.selsarix.gdr.wrzutoid;

/** The Player service's binder: PasteURL's service hands URLs to it and asks what plays. */
interface IPlayer {
	void addURL(String url);
	void stop();
	String getNowPlaying();
}
