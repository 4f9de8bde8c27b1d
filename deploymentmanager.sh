#!/bin/sh
# Starts the Deployment Manager from the product that `mvn -B package` assembles in rcp/target/product.
#   sh deploymentmanager.sh                          the GUI (needs a display)
#   sh deploymentmanager.sh -o FILE [-p PW] [-w PW2] runs a deployment operation file
#   sh deploymentmanager.sh -s | -u DIR | -v | -h    samples in ./Samples, tree upgrade, version, usage
# The program's arguments are passed on unchanged, and its exit code is this script's exit code.
# Options for java go in DEPLOYMENTMANAGER_JAVA_OPTS, e.g. -Xmx2g.
HERE=$(cd "$(dirname "$0")" && pwd)
PRODUCT=$HERE/rcp/target/product

# The platform takes "-password X" (secure storage) out of the arguments before the program sees them;
# "--password X" is the same option to the program and reaches it.
for arg do
  shift
  case $arg in
    -password) set -- "$@" --password ;;
    *) set -- "$@" "$arg" ;;
  esac
done

# XPathUtil creates parsers from the class of the JDK's DocumentBuilderFactory, which sits in a package
# that java.xml exports to no one since Java 9.
exec java --add-exports java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED \
  $DEPLOYMENTMANAGER_JAVA_OPTS -jar "$PRODUCT/plugins/org.eclipse.equinox.launcher.jar" \
  -configuration "$PRODUCT/configuration" -consoleLog "$@"
