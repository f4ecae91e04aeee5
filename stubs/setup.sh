#!/usr/bin/env bash
# Stands in for the pharmacist's smart card (a SoftHSM2 token) and for the test PKI: the
# equipment key/certificate and the node's ("sergas") certificate in the API keystore; the
# sergas private key stays with the node stand-in (stubs/run/pki/sergas.p12).
#
# Usage: stubs/setup.sh [--force]
#   Idempotent: does nothing when everything is already there; --force makes it all anew.
# Environment (optional):
#   API_KEYSTORE       keystore file (default <repo>/001_es/keystore/APIkeystore.keystore,
#                      i.e. config.xml's certificados.keystore.file=../keystore/APIkeystore.keystore
#                      seen from the working directory 001_es/bin)
#   API_KEYSTORE_PASS  store and key password (default administrador = certificados.keystore.pass,
#                      the password every program of the API uses for this keystore)
# Fixed test values: user PIN 1234, SO PIN 87654321, token label FARMACEUTICO,
# keystore type JKS, aliases equipo and sergas, sergas.p12 password "sergas".
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
RUN="$ROOT/stubs/run"
PKI="$RUN/pki"
HSM="$RUN/softhsm"
KEYSTORE="${API_KEYSTORE:-$ROOT/001_es/keystore/APIkeystore.keystore}"
KS_PASS="${API_KEYSTORE_PASS:-administrador}"
PIN=1234
SO_PIN=87654321
TOKEN=FARMACEUTICO
P12_PASS=sergas
SOFTHSM_LIB=/usr/lib/softhsm/libsofthsm2.so
DAYS=3650

FORCE=0
[ "${1:-}" = "--force" ] && FORCE=1

# ---- tools (Debian packages) -------------------------------------------------------------------
need=0
for t in softhsm2-util pkcs11-tool openssl keytool; do command -v "$t" >/dev/null || need=1; done
[ -f "$SOFTHSM_LIB" ] || need=1
if [ $need = 1 ]; then
  echo "setup: installing softhsm2 opensc" >&2
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y softhsm2 opensc >/dev/null 2>&1 || { apt-get update -q >/dev/null && apt-get install -y softhsm2 opensc >/dev/null; }
fi
command -v keytool >/dev/null || { echo "setup: keytool (JDK) missing" >&2; exit 1; }

mkdir -p "$RUN"
export SOFTHSM2_CONF="$HSM/softhsm2.conf"

if [ $FORCE = 0 ] && [ -f "$PKI/.done" ] && [ -f "$KEYSTORE" ] && [ -f "$HSM/.done" ]; then
  echo "setup: already done (token, PKI and keystore present); use --force to remake"
  exit 0
fi

# ---- test PKI ----------------------------------------------------------------------------------
rm -rf "$PKI"; mkdir -p "$PKI"; cd "$PKI"

cat > ext.cnf <<'EOF'
[farmaceutico]
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment
extendedKeyUsage=clientAuth,emailProtection
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
[equipo]
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment,dataEncipherment
extendedKeyUsage=clientAuth
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
[sergas]
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment,dataEncipherment
extendedKeyUsage=serverAuth
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
EOF

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $DAYS -keyout ca.key -out ca.crt \
  -subj "/C=ES/O=Stubs de proba/CN=Autoridade de certificacion de proba" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null

issue() { # name subject
  openssl req -new -newkey rsa:2048 -nodes -sha256 -keyout "$1.key" -out "$1.csr" -subj "$2" 2>/dev/null
  openssl x509 -req -in "$1.csr" -CA ca.crt -CAkey ca.key -CAcreateserial -sha256 -days $DAYS \
    -extfile ext.cnf -extensions "$1" -out "$1.crt" 2>/dev/null
  rm -f "$1.csr"
}
# Pharmacist: the card classes want OU=COLEGIADO; the gestores read SURNAME, GIVENNAME and
# SERIALNUMBER (= numero de colegiado). No commas or hyphens inside values (the DN is split on ',').
issue farmaceutico "/C=ES/O=Colexio Oficial de Farmaceuticos de Pontevedra/OU=COLEGIADO/SN=GARCIA LOPEZ/GN=MARIA/serialNumber=36001234/CN=GARCIA LOPEZ MARIA"
# Equipment (pharmacy computer): CN = pharmacy code, DC = national code, ST = province, L = town,
# SERIALNUMBER = IP (as the certificate downloader builds it).
issue equipo "/C=ES/ST=Pontevedra/L=Vigo/O=Colexio Oficial de Farmaceuticos de Pontevedra/OU=Farmacia/serialNumber=127.0.0.1/DC=3612345/CN=360042"
# The node (PDS/SERGAS side).
issue sergas "/C=ES/O=SERGAS proba/OU=PDS/CN=Nodo eReceita de proba"

openssl pkcs12 -export -inkey sergas.key -in sergas.crt -certfile ca.crt -name sergas \
  -passout "pass:$P12_PASS" -out sergas.p12
openssl pkcs12 -export -inkey equipo.key -in equipo.crt -certfile ca.crt -name equipo \
  -passout "pass:$KS_PASS" -out equipo.p12
openssl pkcs8 -topk8 -nocrypt -in farmaceutico.key -out farmaceutico.pk8
openssl x509 -in farmaceutico.crt -outform DER -out farmaceutico.der
rm -f equipo.key   # the equipment key lives in the API keystore only
touch .done

# ---- API keystore (JKS): equipo = key + chain, sergas = certificate ----------------------------
mkdir -p "$(dirname "$KEYSTORE")"
rm -f "$KEYSTORE"
keytool -importkeystore -noprompt -srckeystore equipo.p12 -srcstoretype PKCS12 -srcstorepass "$KS_PASS" \
  -srcalias equipo -destkeystore "$KEYSTORE" -deststoretype JKS -deststorepass "$KS_PASS" \
  -destkeypass "$KS_PASS" -destalias equipo >/dev/null 2>&1
keytool -importcert -noprompt -alias sergas -file sergas.crt -keystore "$KEYSTORE" \
  -storetype JKS -storepass "$KS_PASS" >/dev/null 2>&1
rm -f equipo.p12

# ---- SoftHSM2 token = the pharmacist's card -----------------------------------------------------
rm -rf "$HSM"; mkdir -p "$HSM/tokens"
cat > "$SOFTHSM2_CONF" <<EOF
directories.tokendir = $HSM/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
EOF
softhsm2-util --init-token --free --label "$TOKEN" --so-pin "$SO_PIN" --pin "$PIN" >/dev/null
# Private key (CKA_SIGN) and certificate share CKA_ID 01: CardMaster3 finds the certificate by the
# key's id; ApiCardSession picks the first unexpired certificate whose DN has OU=COLEGIADO.
softhsm2-util --import farmaceutico.pk8 --token "$TOKEN" --label farmaceutico --id 01 --pin "$PIN" >/dev/null
pkcs11-tool --module "$SOFTHSM_LIB" --token-label "$TOKEN" --login --pin "$PIN" \
  --write-object farmaceutico.der --type cert --id 01 --label farmaceutico >/dev/null 2>&1
rm -f farmaceutico.pk8 farmaceutico.key   # the card keeps its key
touch "$HSM/.done"

cat > "$RUN/env.sh" <<EOF
# Source this before starting the API: the PKCS#11 library finds the stand-in card through it.
export SOFTHSM2_CONF="$SOFTHSM2_CONF"
EOF

echo "setup: token $TOKEN (PIN $PIN) in $HSM; keystore $KEYSTORE (JKS, pass $KS_PASS, aliases equipo, sergas); node key $PKI/sergas.p12"
