#!/bin/sh
# Stand-in for the installer's bin/aux_configurador.bat (a Windows batch file that is not in the
# repository). The configurator (configurador.Actualizador) runs ./aux_configurador.bat from
# <root>/bin to request the equipment certificate; this runs the certificate downloader with
# option -s on the parametros.txt it has just written, in ../tempKeystore. Copy it to <root>/bin.
# Java and keytool from $ERECEITA_JRE; classpath from $API_CP; extra JVM options from
# $API_JAVA_OPTS (e.g. -Djdk.net.hosts.file=... -Djavax.net.ssl.trustStore=...).
cd ../tempKeystore || exit 1
exec "$ERECEITA_JRE/bin/java" $API_JAVA_OPTS -cp "$API_CP" descarga.certificados.automaticamente.Principal -s parametros.txt
