# Sample script of the PowerShell node: the node sets X and S (and DESIGN_ID), then reads Y and T back.
$Y = [double]$X * 2 + $DESIGN_ID.Length
$T = "$S, design $DESIGN_ID"
Write-Host "Y = $Y"
