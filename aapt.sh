#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the androidx AARs' and jars' classes on the class
# paths, and makes the R classes and target/resources.ap_ with Debian's aapt (v1) from src/main/res
# and the AARs' res/.
set -euo pipefail
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/tmp $t/classes $t/test-classes
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out/META-INF/services
  for a in $t/androidx/$scope/*; do
    n=$(basename "${a%.*}"); d=$t/aar/$scope/$n; x=$d/x; mkdir -p $x
    if [[ $a == *.aar ]]; then unzip -qo "$a" -d $d; jar=$d/classes.jar; else jar=$a; fi
    [ -f $jar ] && { unzip -qo $jar -d $x || true; }  # some -ktx jars hold only META-INF
    # Kotlin finds top-level functions through META-INF/*.kotlin_module: keep each under its own name.
    for f in $x/META-INF/*.kotlin_module; do [ -e "$f" ] && mv "$f" "$x/META-INF/$n-${f##*/}"; done
    for f in $x/META-INF/services/*; do [ -e "$f" ] && { cat "$f" >> $out/META-INF/services/${f##*/}; rm "$f"; }; done
    cp -r $x/. $out/
  done
done
# aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than framework-res).
res=(); pkgs=()
for d in $t/aar/main/*/; do
  [ -d $d/res ] || continue
  res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
done
mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
