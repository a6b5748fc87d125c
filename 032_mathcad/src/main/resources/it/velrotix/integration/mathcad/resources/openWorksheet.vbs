' Opens the worksheet that the first argument names in Mathcad, shown to the user.
Set mathcad = CreateObject("Mathcad.Application")
mathcad.Visible = True
mathcad.Worksheets.Open WScript.Arguments(0)
