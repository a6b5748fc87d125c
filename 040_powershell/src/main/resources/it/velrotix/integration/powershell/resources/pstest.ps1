# Test script of the PowerShell node: prints the version of the PowerShell that runs it.
Write-Output "PowerShell $($PSVersionTable.PSVersion)"
