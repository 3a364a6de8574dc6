#!/bin/bash
# Build step run by Maven (antrun) before compiling: unpacks the AARs that
# dependency:copy-dependencies put in target/aars, links the app's and the
# libraries' resources with Debian's aapt, copies the sources that the build
# takes (src/main/java less build/excluded-sources.txt) and builds the native
# stand-ins of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/src $T/r
mkdir -p $T/aar $T/src $T/r $T/classes $T/test-classes $T/native

# AAR classes go on the class path by being unpacked into the output folders.
packages=()
resdirs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for a in $T/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$a")" ] && continue
    d=$T/aar/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $out -x 'module-info.class' 2>/dev/null || true
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
      resdirs+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I $FW -F $T/resources.ap_ -J $T/r ${extra:+--extra-packages $extra}

# The sources the build takes.
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's|^\./||' | sort > $T/all-sources.txt
{ grep -v '^\s*\(#\|$\)' build/excluded-sources.txt || true; } | sed 's/\s.*//' | sort > $T/excluded.txt
comm -23 $T/all-sources.txt $T/excluded.txt > $T/sources.txt
tar -C src/main/java -cf - -T "$PWD/$T/sources.txt" | tar -C $T/src -xf -
cp -r $T/r/. $T/src/

bash stubs/native/build.sh $T/native
