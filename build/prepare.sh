#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class paths,
# links the app's and the libraries' resources with Debian's aapt into target/app.ap_ (which
# Robolectric loads), compiles the R classes, and copies src/main/java less the files that
# pom.xml's build.excludes leaves out into target/src-main for the Kotlin compiler (and src/test/kotlin
# less build.testExcludes into target/src-test).
set -euo pipefail
base="$1"; shift
# Arguments: the main files left out, then "--tests" and the test files left out.
excludes=""; test_excludes=""; into=excludes
for a in "$@"; do
  if [ "$a" = "--tests" ]; then into=test_excludes; continue; fi
  if [ "$into" = excludes ]; then excludes="$excludes $a"; else test_excludes="$test_excludes $a"; fi
done
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
[ -f "$fw" ] || { echo "missing $fw: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1 aar, $2 class dir
  local name; name=$(basename "$1" .aar)
  local d="$t/aar/$name"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
  echo "$d"
}

mkdir -p "$t/classes" "$t/test-classes"
main_list=(); all_list=()
for a in "$t"/aars/main/*.aar; do main_list+=("$(unpack "$a" "$t/classes")"); done
for a in "$t"/aars/all/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] && continue
  all_list+=("$(unpack "$a" "$t/test-classes")")
done

# Library resources, with the two changes aapt (API 29) needs.
rm -rf "$t/aar-res"; res_args=(); pkgs=()
for d in "${main_list[@]}" "${all_list[@]}"; do
  name=$(basename "$d")
  if [ -d "$d/res" ]; then
    mkdir -p "$t/aar-res/$name"; cp -r "$d/res" "$t/aar-res/$name/"
    find "$t/aar-res/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$t/aar-res/$name/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# The tests' manifest: the app's, plus the activity that Compose's test rule hosts, with WorkManager's
# test driver started in place of WorkManager (stubs/WorkManagerTestDriverInitializer.kt).
sed -e 's#androidx.work.WorkManagerInitializer#stubs.WorkManagerTestDriverInitializer#' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
rm -rf "$t/gen-r"; mkdir -p "$t/gen-r"
# Assets as an APK merges them: each library's, then the app's own.
rm -rf "$t/assets"; mkdir -p "$t/assets"
for d in "${main_list[@]}" "$base/src/main"; do if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/assets/"; fi; done
assets=(-A "$t/assets")
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" -I "$fw" -J "$t/gen-r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
find "$t/gen-r" -name R.java -exec sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar\s*=\s*([^;]+);)#\1 public static final int ColorStateListItem_android_lStar=\3;#' {} +
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/gen-r" -name R.java)

# Sources less the files left out of the build.
rm -rf "$t/src-main"; cp -al "$base/src/main/java" "$t/src-main"
for f in $excludes; do rm -f "$t/src-main/$f"; done
rm -rf "$t/src-test"; cp -al "$base/src/test/kotlin" "$t/src-test"
for f in $test_excludes; do rm -f "$t/src-test/$f"; done
