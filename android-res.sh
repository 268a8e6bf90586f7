#!/bin/bash
# Called by Maven (generate-sources) after maven-dependency-plugin copied every AAR into target/aars/.
# 1) puts the AARs' classes on the class path (unpacked into target/classes);
# 2) compiles app + AAR resources with Debian's aapt into target/resources.ap_ (read by Robolectric)
#    and writes non-final R classes for every library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=target; R=$T/generated-sources/r
mkdir -p $T/classes $R $T/fwx/res/values
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d $T/classes -x META-INF/MANIFEST.MF >/dev/null 2>&1 || [ $? = 11 ]; fi
  done
  if [ -d "$d"/res ]; then
    RES+=(-S "$d"/res)
    # aapt2-only shorthand that aapt 10 rejects
    if [ -f "$d"/res/values/values.xml ]; then sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml; fi
  fi
  # an R class for every library that has resources (its code reads them through <its package>.R)
  if [ -s "$d"/R.txt ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)"); fi
done
# aapt 10 knows the API 29 framework only; a stub "android" package (-x: package id 0x01) supplies
# newer framework attrs at their real ids (android.R.attr.lStar = 0x01010647, used by androidx.core >= 1.7;
# android.R.attr.dataExtractionRules = 0x0101063e, used by the app's manifest).
echo '<manifest package="android"/>' > $T/fwx/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' \
  > $T/fwx/res/values/values.xml
aapt package -f -x -M $T/fwx/AndroidManifest.xml -S $T/fwx/res -F $T/fwx.apk
rm -f $T/resources.ap_
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I $FW -I $T/fwx.apk -F $T/resources.ap_ -J $R -m --non-constant-id \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" 2>&1 | { grep -v 'ResourceType W' || true; }
[ -f $T/resources.ap_ ]
# The app keeps its hand-written R (fixed ids pinned by src/main/res/values/public.xml).
rm -f $R/com/velnovo/app/mesphere/R.java
