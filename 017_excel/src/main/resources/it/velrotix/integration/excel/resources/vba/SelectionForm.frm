Option Explicit

' The selection form: one line per RANGE of the selection XML (its %3$s and %4$s); Select picks a
' range for the chosen variable, OK writes the ranges back, Cancel leaves them. SelectionXml,
' RangeFits and WriteResult are the public members of the selection module.
Private Doc As Object
Private Ranges As Object
Private Resizer As New %2$s

Private Sub UserForm_Initialize()
    Dim node As Object
    Set Doc = CreateObject("MSXML2.DOMDocument")
    Doc.LoadXML SelectionXml
    Set Ranges = Doc.SelectNodes("//RANGE")
    For Each node In Ranges
        VariableList.AddItem node.getAttribute("%3$s")
        RangeList.AddItem node.getAttribute("%4$s")
    Next
    Resizer.Fit Me
End Sub

Private Sub UserForm_Resize()
    Resizer.Fit Me
End Sub

Private Sub SelectButton_Click()
    Dim target As Range
    Dim i As Integer
    i = VariableList.ListIndex
    If i < 0 Then Exit Sub
    On Error Resume Next
    Set target = Application.InputBox(VariableList.List(i), Caption, Type:=8)
    On Error GoTo 0
    If target Is Nothing Then Exit Sub
    If Not RangeFits(target, "" & Ranges(i).getAttribute("%5$s")) Then
        MsgBox "%6$s", vbExclamation, Caption
        Exit Sub
    End If
    RangeList.List(i) = target.Worksheet.Name & "!" & target.Address
    Ranges(i).setAttribute "%4$s", RangeList.List(i)
End Sub

Private Sub OkButton_Click()
    WriteResult Doc.XML
    Unload Me
    ThisWorkbook.Close SaveChanges:=False
End Sub

Private Sub CancelButton_Click()
    Unload Me
    ThisWorkbook.Close SaveChanges:=False
End Sub
