#!/usr/bin/env bash
# Starts the project's Tomcat 9.0.98 host with the agents and the tomcat-plugins plug-ins.
#   tomcat/start.sh          runs Tomcat in the foreground (Ctrl-C stops it)
#   tomcat/start.sh start    runs it in the background; stop: run/tomcat/bin/catalina.sh stop
# Settings (environment):
#   TOMCAT_PORT (8080)                        HTTP port, ${tomcat.port} in server.xml
#   TOMCAT_SHUTDOWN_PORT (TOMCAT_PORT - 75)   shutdown port, ${tomcat.shutdown.port}
#   TOMCAT_HTTPS_PORT (8443)                  https port (EncryptedHttp11NioProtocol), ${tomcat.https.port}
#   TOMCAT_RUN (run/tomcat)                   where Tomcat is laid out anew at each start
#   CATALINA_OPTS                             further JVM options
# It builds the reactor, fetches Tomcat with Maven, puts into Tomcat's lib the jars of tomcat-plugins,
# tomcatagent-ver3 and tomcatagent-ver4 and the runtime dependencies of tomcat-plugins (server, stubs, ...), copies the webapps
# of tomcat/webapps/* and tomcat/conf/server.xml, then starts Tomcat in the working directory of the
# Applications Manager home (server/working = webnms.rootdir; the realm reads its ../conf, server/conf).
# To extend: wiring goes in tomcat/conf/server.xml, a webapp in tomcat/webapps/<name>/,
# a system property (also usable as ${name} in server.xml) as a line in the PROPS block below.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
PORT=${TOMCAT_PORT:-8080}
RUN=${TOMCAT_RUN:-$ROOT/run/tomcat}
AM_HOME=$ROOT/server

mvn -B -q -DskipTests install
rm -rf "$RUN" && mkdir -p "$RUN"
mvn -B -q -N dependency:copy -Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory="$RUN"
tar xzf "$RUN/tomcat-9.0.98.tar.gz" -C "$RUN" --strip-components=1
rm -rf "$RUN/tomcat-9.0.98.tar.gz" "$RUN"/webapps/*

for m in tomcat-plugins tomcatagent-ver3 tomcatagent-ver4; do cp "$m/target/$m-1.0.jar" "$RUN/lib/"; done
# the runtime dependencies of tomcat-plugins: server, stubs and theirs (one resolution: one version of each library)
mvn -B -q -pl tomcat-plugins dependency:copy-dependencies -DincludeScope=runtime \
	-DexcludeGroupIds=org.apache.tomcat,javax.servlet,javax.servlet.jsp -DoutputDirectory="$RUN/lib"
cp -r tomcat/webapps/. "$RUN/webapps/"
cp tomcat/conf/server.xml "$RUN/conf/server.xml"
# the Applications Manager logs (AMLog, SecurityFilter) of tomcat-plugins at debug level into catalina.<date>.log
printf 'AMLog.level = FINE\nSecurityFilter.level = FINE\n' >> "$RUN/conf/logging.properties"

# https (EncryptedHttp11NioProtocol): a keystore made anew at each start with a random password,
# which server.xml gets only encrypted with the installation's key (AMEncryption)
KS_PASS=$(head -c 12 /dev/urandom | od -An -tx1 | tr -d ' \n')
keytool -genkeypair -alias tomcat -keyalg RSA -dname CN=localhost -validity 365 -storetype PKCS12 \
	-keystore "$RUN/conf/am.keystore" -storepass "$KS_PASS" 2>/dev/null
KS_ENCRYPTED=$(java -cp "$RUN/lib/server-1.0.jar" -Dwebnms.rootdir="$AM_HOME/working" tomcat/EncryptPassword.java "$KS_PASS")
# the database of the realm's DataSource: the settings of database_params.conf
dbparam() { sed -n "s/^$1 \([^ ]*\) .*/\1/p" "$AM_HOME/working/conf/database_params.conf" | head -1; }

# PROPS: system properties of the Tomcat JVM (read by Tomcat at start and stop)
cat >> "$RUN/conf/catalina.properties" <<PROPS
tomcat.port=$PORT
tomcat.shutdown.port=${TOMCAT_SHUTDOWN_PORT:-$((PORT - 75))}
webnms.rootdir=$AM_HOME/working
tomcat.https.port=${TOMCAT_HTTPS_PORT:-8443}
am.keystore.file=$RUN/conf/am.keystore
am.keystore.encryptedpass=$KS_ENCRYPTED
am.db.url=$(dbparam url)
am.db.username=$(dbparam username)
am.db.password=$(dbparam password)
PROPS

export CATALINA_PID="$RUN/tomcat.pid"
cd "$AM_HOME/working"
exec "$RUN/bin/catalina.sh" "${1:-run}"
