#!/usr/bin/env bash
# Lays out an installation of the program in DIR from the build (`mvn package`): plugins/ with
# every bundle and the builder stand-in, configuration/config.ini, the launcher ini import.io.ini
# and the JRE that it names. Start it from DIR with ../stubs/launcher (see README.md).
set -e
dir=${1:?usage: install.sh DIR}
cd "$(dirname "$0")"
rm -rf "$dir" target/builder
mkdir -p "$dir/plugins" "$dir/configuration" "$dir/jre-versions/jre17" target/builder
cp target/plugins/*.jar target/com.syvifen.builder.bootstrap_1.0.0.jar "$dir/plugins/"
javac -nowarn --release 8 -cp "target/classes:$(cat target/classpath.txt)" -d target/builder \
    stubs/builder/com/syvifen/builder/Activator.java
jar cfm target/builder.jar stubs/builder/MANIFEST.MF -C target/builder .
cp target/builder.jar "$dir/plugins/com.syvifen.builder_1.0.0.jar"
sed "s/@ARCH@/$(uname -m)/" src/main/install/configuration/config.ini > "$dir/configuration/config.ini"
cp src/main/install/import.io.ini "$dir/"
cp -r stubs/jre/bin "$dir/jre-versions/jre17/"
