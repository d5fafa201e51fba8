#!/bin/bash -e
# Fetches the libraries of libs.txt (group:artifact:version[:type], aar by default) without their
# transitive dependencies (AndroidX POMs name Gradle-only artifacts), unpacks their classes into
# target/classes, links their resources and the app's with aapt into target/android/app.apk (named in
# test_config.properties) and compiles their R classes.
t=target/android
rm -rf $t; mkdir -p $t
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
  while IFS=: read g a v p; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < libs.txt
  echo '</dependencies></project>'
} > $t/pom.xml
mvn -q -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=lib
for f in $t/lib/*; do
  if [[ $f == *.aar ]]; then
    d=${f%.aar}
    unzip -qo $f -d $d
    f=$d/classes.jar
    [ -d $d/res ] && S="$S -S $d/res"
    [ -s $d/R.txt ] && P=$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
  fi
  unzip -qo $f -d target/classes
done
# aapt1 knows neither <id name=x/> nor android:lStar
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|;/android:lStar/d' $t/lib/*/res/values/values.xml
aapt package -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S --extra-packages ${P#:} -J $t -F $t/app.apk
rm $t/store/tastyplay/wardrobedesk/R.java  # the app has its own
javac -d target/classes $(find $t -name R.java)
