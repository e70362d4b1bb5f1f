<html><body><h1>Actualités</h1><p>Nouvelles grilles chaque lundi.</p></body></html>
