package com.quadevel.motsflechesmelanges;

//Telechargement des fichiers de ressources pour Splash, un a la fois,
//avec ses propres fichiers de parametres (prefixe downloadservicemulti_)
public class DownloadServiceMulti extends DownloadService1
{
	public DownloadServiceMulti() {
		prefixe = "downloadservicemulti_";
	}
}
