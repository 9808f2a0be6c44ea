#!/usr/bin/env bash
# Runs Gradle 7.6.4, laid out once under target/gradle from the Maven Central jars that pom.xml names
# (execution gradle-home): the Gradle API jar serves as launcher and as every Gradle module jar.
# "./gradlew --layout" only lays it out.
set -e
root=$(cd "$(dirname "$0")" && pwd)
lib=$root/target/gradle/lib
launcher=gradle-launcher-7.6.4.jar
if [ ! -d "$lib/plugins" ]; then
    [ -f "$lib/$launcher" ] || mvn -q -f "$root/pom.xml" dependency:copy@gradle-home
    cd "$lib"
    for props in $(unzip -Z1 "$launcher" 'gradle-*-classpath.properties'); do
        module=${props%-classpath.properties}-7.6.4.jar
        [ -e "$module" ] || ln -s "$launcher" "$module"
        # Jars that pom.xml copied stay real: Ant, Groovy and Kotlin load in Gradle's own class loaders.
        for jar in $(unzip -p "$launcher" "$props" | sed -n 's/^runtime=//p' | tr , ' '); do
            [ -e "$jar" ] || ln -s "$launcher" "$jar"
        done
    done
    mkdir plugins
    cd - > /dev/null
fi
[ "$1" = --layout ] && exit 0
exec java -cp "$lib/$launcher" org.gradle.launcher.GradleMain --no-daemon "$@"
