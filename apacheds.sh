#!/usr/bin/env bash
# Builds the plug-in and starts ApacheDS 2.0.0.AM25 with it on ldap://localhost:10389
# (admin uid=admin,ou=system, password secret). The first start also configures the instance.
set -e
cd "$( dirname "$0" )"
jar=target/apacheds-service-2.0.0.AM25.jar
mvn -q -B package -DskipTests
[ -f $jar ] || mvn -q -B dependency:copy -Dartifact=org.apache.directory.server:apacheds-service:2.0.0.AM25 -DoutputDirectory=target
# The uber jar's log4j has no configuration of its own: warnings to the console
printf '%s\n' 'log4j.rootLogger=WARN, C' 'log4j.appender.C=org.apache.log4j.ConsoleAppender' \
  'log4j.appender.C.layout=org.apache.log4j.PatternLayout' 'log4j.appender.C.layout.ConversionPattern=%d %p %c{1} - %m%n' > target/log4j.properties
server=( java -Dlog4j.configuration=file:target/log4j.properties -cp $jar:target/classes org.apache.directory.server.UberjarMain target/instance )
ldap=( -x -H ldap://localhost:10389 -D uid=admin,ou=system -w secret )
if [ ! -d target/instance ]
then
  "${server[@]}" & pid=$!
  until ldapwhoami "${ldap[@]}" > /dev/null 2>&1; do kill -0 $pid; sleep 1; done
  ldapmodify "${ldap[@]}" -f src/main/resources/nduser-schema.ldif
  # ApacheDS reads its interceptors only when it starts: configure them, then restart
  ldapmodify "${ldap[@]}" <<LDIF
dn: ads-interceptorId=authenticationInterceptor,ou=interceptors,ads-directoryServiceId=default,ou=config
changetype: modify
replace: ads-interceptorClassName
ads-interceptorClassName: uk.co.evsavo.ndelius.apacheds.interceptor.DeliusAuthenticationInterceptor
-

dn: ads-interceptorId=dateFilterInterceptor,ou=interceptors,ads-directoryServiceId=default,ou=config
changetype: add
objectClass: ads-interceptor
ads-interceptorId: dateFilterInterceptor
ads-interceptorClassName: uk.co.evsavo.ndelius.apacheds.interceptor.DateFilterInterceptor
ads-interceptorOrder: 18
ads-enabled: TRUE
LDIF
  kill $pid
  wait $pid || true
fi
exec "${server[@]}"
