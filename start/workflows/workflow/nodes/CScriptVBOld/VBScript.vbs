' The old VBScript node's script: the v3 variable names CWD and EXIT_VALUE are set when it is read.
AREA = WIDTH * HEIGHT
SHAPE = LABEL & " of " & AREA & " in " & Mid(CWD, InStr(CWD, "job"), 3)
EXIT_VALUE = 0
If AREA > 100 Then EXIT_VALUE = 2
