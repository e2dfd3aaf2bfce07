#!/bin/bash
# Run by Maven at generate-sources. Maven fetches the AARs and the pull-to-refresh apklib into
# target/libs but puts none of them on a class path: this unpacks their classes into
# target/classes (test-only ones into target/test-classes), and has aapt make R for the app and
# for every library package, plus target/resources.ap_, the resource apk that Robolectric reads.
set -e -o pipefail
cd "$(dirname "$0")/.."
T=target
res=(-S src/main/res)
pkgs=(com.torrizo.woco.android.footprint)

unpack() { # $1: folder of fetched libraries, $2: where their classes go
	mkdir -p "$2"
	for aar in $(find "$T/libs/$1" -name '*.aar' | sort); do
		d="$T/aar/$(basename "$aar" .aar)"
		if [ ! -e "$d/.done" ]; then
			rm -rf "$d" && mkdir -p "$d"
			unzip -q -o "$aar" -d "$d"
			for jar in "$d"/classes.jar "$d"/libs/*.jar; do
				[ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' > /dev/null 2>&1
			done
			touch "$d/.done"
		fi
		# The androidx libraries that Play services bring clash with the support library's
		# resources: only their classes are taken.
		if [ "$1" = main ] && [[ "$aar" != "$T/libs/main/androidx/"* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
			res+=(-S "$d/res")
			pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
		fi
	done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

apklib=$(find "$T/libs/main" -name '*.apklib' | head -1)
if [ ! -d "$T/apklib/src" ]; then
	rm -rf "$T/apklib" && unzip -q -o "$apklib" -d "$T/apklib"
fi
res+=(-S "$T/apklib/res")
pkgs+=(com.handmark.pulltorefresh.library)

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_" 2>&1 | { grep -v "libpng warning" || true; }
