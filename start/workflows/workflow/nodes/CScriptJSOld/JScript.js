// The old JScript node's script: the v3 variable names CWD and EXIT_VALUE are set when it is read.
var AREA = WIDTH * HEIGHT;
var SHAPE = LABEL + " of " + AREA;
var EXIT_VALUE = AREA > 100 ? 2 : 0;
