#!/bin/sh
# Stand-in for the external program that jalvazo.advancephase.AdvancePHASE boots (a host program,
# not part of this repository). It says what it is, prints the project folder it was given and the
# files in it, waits a moment and exits.
# Use: set advancephase_command=sh /path/to/stubs/advancephase/advancephase.sh
echo "[AdvancePHASE stand-in] not the real program: a stand-in that only shows the project"
echo "[AdvancePHASE stand-in] project folder: $1"
ls "$1"
sleep 2
echo "[AdvancePHASE stand-in] exits"
