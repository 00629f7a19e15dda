#!/usr/bin/env bash
# Stand-ins de pruebas (no son parte del programa): PKI de pruebas, almacen instalado, tarjeta (softhsm2 por el
# proxy p11-kit), TSA local y servicio web local. Como root: bash stubs/setup.sh
set -euo pipefail
cd "$(dirname "$0")/.."
TOP=$PWD
LIB=$HOME/FirmaDigital/lib
PKI=$HOME/FirmaDigital/pki
PIN=PIN_SMARTCARD
P12PWD=clave-p12
mkdir -p "$LIB" "$PKI"

# Paquetes: softhsm2, p11-kit-modules (proxy), opensc (pkcs11-tool), xvfb
if ! command -v softhsm2-util >/dev/null || ! command -v pkcs11-tool >/dev/null || ! command -v xvfb-run >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq softhsm2 p11-kit-modules opensc xvfb xauth >/dev/null
fi
[ -f target/FirmaDigitalServer.jar ] || mvn -B -q -DskipTests package
cp target/FirmaDigitalServer.jar "$LIB/FirmaDigitalServer.jar"
grep -q firmadigitallocal.com /etc/hosts || echo "127.0.0.1 firmadigitallocal.com" >> /etc/hosts

# PKI de pruebas: raiz, firmante (persona con SERIALNUMBER), TSA y TLS del servicio local; CRL de la raiz
cd "$PKI"
if [ ! -f firmante.p12 ]; then
  CNF=$TOP/stubs/pki.cnf
  rm -f index.txt* crlnumber*; touch index.txt; echo 01 > crlnumber
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=CR/O=PRUEBAS/CN=CA RAIZ PRUEBAS" \
    -config "$CNF" -extensions v3_raiz -keyout raiz.key -out raiz.crt 2>/dev/null
  emitir() { # nombre subject extension
    openssl req -newkey rsa:2048 -nodes -subj "$2" -keyout "$1.key" -out "$1.csr" -config "$CNF" 2>/dev/null
    openssl x509 -req -in "$1.csr" -CA raiz.crt -CAkey raiz.key -CAcreateserial -days 1825 -sha256 \
      -extfile "$CNF" -extensions "$3" -out "$1.crt" 2>/dev/null
    openssl pkcs12 -export -inkey "$1.key" -in "$1.crt" -certfile raiz.crt -name "$1" -passout pass:$P12PWD -out "$1.p12"
  }
  emitir firmante "/C=CR/O=PERSONA FISICA/OU=CIUDADANO/CN=JUAN PEREZ PRUEBAS/serialNumber=CPF-01-0101-0101" v3_firmante
  emitir tsa "/C=CR/O=PRUEBAS/CN=TSA PRUEBAS" v3_tsa
  emitir tls "/C=CR/O=PRUEBAS/CN=firmadigitallocal.com" v3_tls
  openssl ca -gencrl -config "$CNF" -keyfile raiz.key -cert raiz.crt -out ca.crl.pem 2>/dev/null
  openssl crl -in ca.crl.pem -outform DER -out ca.crl
  # almacen instalado: llave TLS del servicio local y la raiz de confianza (JKS, clave de Server)
  rm -f "$LIB/FirmaDigitalServer.lib"
  keytool -importkeystore -srckeystore tls.p12 -srcstoretype PKCS12 -srcstorepass $P12PWD \
    -destkeystore "$LIB/FirmaDigitalServer.lib" -deststoretype JKS -deststorepass keystore-password \
    -destkeypass keystore-password -noprompt 2>/dev/null
  keytool -importcert -alias ca-raiz-pruebas -file raiz.crt -keystore "$LIB/FirmaDigitalServer.lib" \
    -storepass keystore-password -noprompt 2>/dev/null
fi

# Tarjeta: token softhsm2 con la llave y el certificado del firmante, visto por el proxy p11-kit
PROXY=$(find /usr/lib -name p11-kit-proxy.so | head -1)
ln -sf "$PROXY" "$LIB/libASEP11.so"
ln -sf "$PROXY" /usr/lib/libASEP11.so
if ! softhsm2-util --show-slots 2>/dev/null | grep -q "Label: *FirmaDigital"; then
  softhsm2-util --init-token --free --label FirmaDigital --so-pin 12345678 --pin $PIN >/dev/null
  openssl pkcs8 -topk8 -nocrypt -in firmante.key -out firmante.pk8
  softhsm2-util --import firmante.pk8 --token FirmaDigital --label ClaveDeFirma --id 01 --pin $PIN >/dev/null
  openssl x509 -in firmante.crt -outform DER -out firmante.der
  pkcs11-tool --module "$PROXY" --token-label FirmaDigital --login --pin $PIN \
    --write-object firmante.der --type cert --label ClaveDeFirma --id 01 >/dev/null
fi

# TSA de pruebas en localhost:8318 (los JVM la reciben con -DFirmaDigital.tsa, ver README)
if ! (exec 3<>/dev/tcp/localhost/8318) 2>/dev/null; then
  nohup java -cp "$LIB/FirmaDigitalServer.jar" "$TOP/stubs/TsaStandIn.java" 8318 tsa.p12 $P12PWD ca.crl \
    > "$PKI/tsa.log" 2>&1 &
  for i in $(seq 1 60); do (exec 3<>/dev/tcp/localhost/8318) 2>/dev/null && break; sleep 0.5; done
fi
# Servicio web de pruebas y su pagina en localhost:8319
if ! (exec 3<>/dev/tcp/localhost/8319) 2>/dev/null; then
  (cd "$TOP" && nohup java -cp "$LIB/FirmaDigitalServer.jar" stubs/PaginaWeb.java serve > "$PKI/web.log" 2>&1 &)
  for i in $(seq 1 60); do (exec 3<>/dev/tcp/localhost/8319) 2>/dev/null && break; sleep 0.5; done
fi
echo "stubs: listos ($PKI)"
