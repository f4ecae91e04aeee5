#!/usr/bin/env bash
# Stands in for the QA tool's test keystores (qa.QAClient / qa.GUI open them with the PIN, 1111, and
# certificados.keystore.pass of config.xml):
#   <root>/keystore/farmaceutico.keystore  JKS, password 1111, alias "nombre apellido1 apellido2 / num:2222":
#       a pharmacist's software key and certificate (OU=COLEGIADO, SN, GN, SERIALNUMBER), issued by
#       the test CA of stubs/setup.sh (stubs/run/pki);
#   <root>/keystore/APIkeystore.keystore   JKS, password administrador: an equipment key (alias equipo)
#       is made only if the file is missing; the node's certificate (alias sergas) is added if absent.
# Usage: stubs/qa-keystores.sh [<root>]   (default 001_es; stubs/setup.sh must have run)
set -euo pipefail
REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
ROOT="$(cd "${1:-$REPO/001_es}" && pwd)"
PKI="$REPO/stubs/run/pki"
KS="$ROOT/keystore"
[ -f "$PKI/ca.key" ] || { echo "qa-keystores: run stubs/setup.sh first" >&2; exit 1; }
mkdir -p "$KS"
TMP="$(mktemp -d)"; trap 'rm -rf "$TMP"' EXIT

emite() { # name subject extension -> $TMP/name.p12 (password $4)
  openssl req -new -newkey rsa:2048 -nodes -sha256 -keyout "$TMP/$1.key" -out "$TMP/$1.csr" -subj "$2" 2>/dev/null
  openssl x509 -req -in "$TMP/$1.csr" -CA "$PKI/ca.crt" -CAkey "$PKI/ca.key" -CAcreateserial -CAserial "$TMP/ca.srl" \
    -sha256 -days 3650 -extfile "$PKI/ext.cnf" -extensions "$3" -out "$TMP/$1.crt" 2>/dev/null
  openssl pkcs12 -export -inkey "$TMP/$1.key" -in "$TMP/$1.crt" -certfile "$PKI/ca.crt" -name "$1" \
    -passout "pass:$4" -out "$TMP/$1.p12"
}
importa() { # name alias store password  (Java: keytool refuses passwords shorter than 6 characters)
  cat > "$TMP/Importa.java" <<'JAVA'
import java.io.*; import java.security.*;
public class Importa { public static void main(String[] a) throws Exception {
  char[] p = a[3].toCharArray(); KeyStore src = KeyStore.getInstance("PKCS12"), dst = KeyStore.getInstance("JKS");
  try (InputStream in = new FileInputStream(a[0])) { src.load(in, p); } dst.load(null, null);
  dst.setKeyEntry(a[1], src.getKey(a[4], p), p, src.getCertificateChain(a[4]));
  try (OutputStream out = new FileOutputStream(a[2])) { dst.store(out, p); } } }
JAVA
  java "$TMP/Importa.java" "$TMP/$1.p12" "$2" "$3" "$4" "$1"
}

if [ ! -f "$KS/farmaceutico.keystore" ]; then
  emite farmaceutico "/C=ES/O=Colexio Oficial de Farmaceuticos de Pontevedra/OU=COLEGIADO/SN=APELLIDO1 APELLIDO2/GN=NOMBRE/serialNumber=2222/CN=NOMBRE APELLIDO1 APELLIDO2" farmaceutico 1111
  importa farmaceutico "nombre apellido1 apellido2 / num:2222" "$KS/farmaceutico.keystore" 1111
fi
if [ ! -f "$KS/APIkeystore.keystore" ]; then
  emite equipo "/C=ES/ST=Pontevedra/L=Vigo/O=Colexio Oficial de Farmaceuticos de Pontevedra/OU=Farmacia/serialNumber=127.0.0.1/DC=3612345/CN=360042" equipo administrador
  importa equipo equipo "$KS/APIkeystore.keystore" administrador
fi
keytool -list -alias sergas -keystore "$KS/APIkeystore.keystore" -storepass administrador >/dev/null 2>&1 ||
  keytool -importcert -noprompt -alias sergas -file "$PKI/sergas.crt" -keystore "$KS/APIkeystore.keystore" \
    -storetype JKS -storepass administrador >/dev/null 2>&1
echo "qa-keystores: $KS/farmaceutico.keystore (1111), $KS/APIkeystore.keystore (administrador, equipo + sergas)"
