' Sample script of the VBScript node (cscript-vbs.xml): X, N and S come in, Y, MEAN and T go out.
Dim i
Y = 0
For i = 1 To N
  Y = Y + i * X
Next
MEAN = Y / N
If MEAN > 5 Then
  T = S & ", design " & DESIGN_ID & ": high"
Else
  T = S & ", design " & DESIGN_ID & ": low"
End If
WScript.Echo "sum of " & N & " items: " & Y & " in " & CWD
EXIT_VALUE = 0
