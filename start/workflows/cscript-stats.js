// Sample script of the JScript node (cscript-js.xml): X, N and S come in, Y, MEAN and T go out.
var Y = 0;
for (var i = 1; i <= N; i++) {
  Y += i * X;
}
var MEAN = Y / N;
var T = S + ", design " + DESIGN_ID + (MEAN > 5 ? ": high" : ": low");
WScript.Echo("sum of " + N + " items: " + Y + " in " + CWD);
var EXIT_VALUE = 0;
