#!/bin/sh
# Stand-in for the installer and for the card maker's personalisation: makes a home directory for a
# run of the program (argument: the directory) with its configuration, an SSL key store for the
# local HTTPS server, and a stand-in card: a card file (reader name, PIN 1234, PUK 12345678,
# three tries each) and the PKCS#12 beside it with the card's two key pairs, made by keytool.
# Start the program with -Dmd.cts.moldsign.home_dir=<the directory>.
set -e
[ -n "$1" ] || { echo "usage: $0 HOME_DIR" >&2; exit 1; }
mkdir -p "$1/config" "$1/card"
home=$(cd "$1" && pwd)
gen() { keytool -genkeypair -storetype PKCS12 -storepass changeit -keyalg RSA -keysize 2048 -validity 365 "$@"; }

rm -f "$home/config/ssl.p12" "$home/card/card.p12" "$home/card/card.properties"
gen -keystore "$home/config/ssl.p12" -alias localhost -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1
# "sign" carries the certificate policy 1.3.6.1.4.1.99999.1.1 (extension 2.5.29.32 as DER hex),
# "auth" the extended key usage clientAuth.
gen -keystore "$home/card/card.p12" -alias sign -dname "CN=Stand-in Signer" \
    -ext ku=digitalSignature,nonRepudiation -ext 2.5.29.32=300E300C060A2B06010401868D1F0101
gen -keystore "$home/card/card.p12" -alias auth -dname "CN=Stand-in Authentication" \
    -ext ku=digitalSignature,keyEncipherment -ext eku=clientAuth

cat > "$home/config/SSL.properties" <<END
keystore=config/ssl.p12
keystore_password=changeit
END
cat > "$home/config/PKCS11.properties" <<END
driver_lib=$home/card/card.properties
use_mscsp=false
use_pdf_preview=false
signature_pdf=false
END
# The card file last: the card is inserted as soon as it exists.
cat > "$home/card/card.properties" <<END
reader=Stand-in Reader
pin=1234
puk=12345678
pin_tries=3
puk_tries=3
keystore=card.p12
keystore_password=changeit
END
echo "$home"
