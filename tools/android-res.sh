#!/usr/bin/env bash
# Unpacks every AAR dependency (listed, in Maven's resolution order, by
# maven-dependency-plugin:build-classpath) into
# <build>/aars/<repository layout>/, extracts each AAR's classes.jar and libs/*.jar
# into <build>/classes (so Maven puts them on every compile and test class path),
# links the app's res/ together with the res/ of every AAR using aapt 1, and produces:
#   <build>/generated-sources/r/**/R.java   app R (final ids) + one R per library package (non-final)
#   <build>/resources.ap_                    binary resources apk for Robolectric
#   <build>/generated-test-resources/robolectric/com/android/tools/test_config.properties
#
# usage: android-res.sh <basedir> <builddir> <localRepository> <mainAarList> <testAarList> <appPackage> [resSkip]
#   the lists are maven-dependency-plugin:build-classpath output (includeTypes=aar),
#   main = includeScope runtime, test = includeScope test; AARs only in the test list
#   have their classes put into <build>/test-classes instead of <build>/classes.
#   resSkip: comma-separated groupId:artifactId of AARs whose res/ is NOT linked (their classes
#   are still used and their package still gets an R class, built from the other libraries' res).
# needs: bash, unzip, aapt + framework-res.apk (tools/setup.sh), a JDK 11+ as $JAVA (ResDedupe.java)
set -euo pipefail
BASE=$1 BUILD=$2 REPO=$3 MAIN_LIST=$4 TEST_LIST=$5 PKG=$6 RES_SKIP=${7:-}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs aapt, unzip and $FRAMEWORK; run tools/setup.sh (apt-get install -y aapt android-framework-res unzip)" >&2
  exit 1
fi

MANIFEST=$BASE/src/main/AndroidManifest.xml
RES_DIRS=("$BASE/src/main/res")
PKGS=()
# Maven's resolution order: a library comes before its own dependencies, so a
# library's resources take precedence over those of what it depends on (aapt 1:
# the first -S that defines a resource wins).
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  rel=${aar#"$REPO"/}
  dir=$BUILD/aars/$(dirname "$rel")
  # maven-dependency-plugin cannot unpack .aar ("No such archiver: 'aar'"), so unzip here.
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 2>/dev/null || true
    [ -f "$dir/AndroidManifest.xml" ] || { echo "android-res.sh: could not unpack $aar" >&2; exit 1; }
    touch "$dir/.unpacked"
  fi
  dest=$BUILD/classes
  grep -qxF "$aar" <(tr ':' '\n' < "$MAIN_LIST") || dest=$BUILD/test-classes
  mkdir -p "$dest"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  ga=$(dirname "$(dirname "$rel")"); art=${ga##*/}; grp=$(dirname "$ga"); grp=${grp//\//.}
  if [ -d "$dir/res" ]; then
    case ",$RES_SKIP," in
      *",$grp:$art,"*) echo "android-res.sh: not linking res of $grp:$art" ;;
      *) RES_DIRS+=("$dir/res") ;;
    esac
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    if [ -n "$p" ] && [ "$p" != "$PKG" ]; then
      case " ${PKGS[*]-} " in *" $p "*) ;; *) PKGS+=("$p") ;; esac
    fi
  fi
done < <(tr ':' '\n' < "$TEST_LIST")

# aapt 1 cannot overlay an attr that two libraries both define (support-compat 28 and
# androidx.core 1.6 both define fontStyle, ...): turn the later definitions into references.
RES_ARGS=()
while IFS= read -r d; do RES_ARGS+=(-S "$d"); done < <("${JAVA:-java}" "$BASE/tools/ResDedupe.java" "$BUILD/res-dedupe" "${RES_DIRS[@]}")
[ ${#RES_ARGS[@]} -eq $(( ${#RES_DIRS[@]} * 2 )) ] || { echo "android-res.sh: ResDedupe failed" >&2; exit 1; }

GEN=$BUILD/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=()
if [ ${#PKGS[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")"); fi

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" "${EXTRA[@]}" \
  -F "$BUILD/resources.ap_"

# The app's own R gets constant ids (as AGP gives an application module), so
# Java `switch (id) { case R.id.x: }` compiles; library R classes stay non-final.
APP_R=$GEN/${PKG//.//}/R.java
sed -i 's/public static int /public static final int /' "$APP_R"

# Runs here (Robolectric) link src/test/res first, so its values (the wiki stand-in's address)
# win over src/main/res; it only overrides existing names, so the ids stay those of R.java.
TEST_APK=$BUILD/resources.ap_
if [ -d "$BASE/src/test/res" ]; then
  TEST_APK=$BUILD/resources-test.ap_
  rm -rf "$BUILD/r-test"; mkdir -p "$BUILD/r-test"
  "$AAPT" package -f -m --auto-add-overlay --non-constant-id \
    -M "$MANIFEST" -S "$BASE/src/test/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" \
    -J "$BUILD/r-test" -F "$TEST_APK"
  cmp -s "$BUILD/r-test/${PKG//.//}/R.java" <(sed 's/public static final int /public static int /' "$APP_R") \
    || { echo "android-res.sh: src/test/res changed resource ids" >&2; exit 1; }
fi

PROPS_DIR=$BUILD/generated-test-resources/robolectric/com/android/tools
mkdir -p "$PROPS_DIR"
cat > "$PROPS_DIR/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TEST_APK
android_custom_package=$PKG
PROPS
echo "android-res.sh: linked $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $PKG + ${#PKGS[@]} library packages"
