# Script of a PowerShell node saved before embedded scripts: reading the node moves it to scriptfile/.
$Y = [double]$X * [double]$Z
