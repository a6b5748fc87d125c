Option Explicit

' Range selection: the form %1$s lists the variables of the selection XML, the user picks a range
' for each; OK keeps the ranges in ResultXml (read by retXML) and in the result file, then closes
' the workbook without saving it. An empty ResultXml means that the selection was cancelled.
Public SelectionXml As String
Public ResultXml As String
Public ResultFile As String

Public Sub CreateVelrotixForm()
    Dim form As Object
    Set form = ThisWorkbook.VBProject.VBComponents.Add(3)
    form.Name = "%1$s"
    form.Properties("Caption") = "%3$s"
    form.Properties("Width") = 320
    form.Properties("Height") = 250
    With form.Designer.Controls
        With .Add("Forms.Label.1", "VariablesLabel")
            .Caption = "%10$s": .Left = 6: .Top = 6: .Width = 140
        End With
        With .Add("Forms.ListBox.1", "VariableList")
            .Left = 6: .Top = 20: .Width = 140: .Height = 140
        End With
        With .Add("Forms.Label.1", "RangesLabel")
            .Caption = "%11$s": .Left = 156: .Top = 6: .Width = 140
        End With
        With .Add("Forms.ListBox.1", "RangeList")
            .Left = 156: .Top = 20: .Width = 140: .Height = 140
        End With
        With .Add("Forms.Label.1", "CurrentLabel")
            .Caption = "%4$s": .Left = 6: .Top = 168: .Width = 140
        End With
        With .Add("Forms.TextBox.1", "CurrentRange")
            .Left = 156: .Top = 166: .Width = 140
        End With
        With .Add("Forms.CommandButton.1", "SelectButton")
            .Caption = "%2$s": .Left = 6: .Top = 192: .Width = 90
        End With
        With .Add("Forms.CommandButton.1", "OkButton")
            .Caption = "%7$s": .Left = 156: .Top = 192: .Width = 66
        End With
        With .Add("Forms.CommandButton.1", "CancelButton")
            .Caption = "%6$s": .Left = 230: .Top = 192: .Width = 66
        End With
    End With
End Sub

Public Sub ShowVelrotixForm(xml As String, file As String)
    SelectionXml = xml
    ResultFile = file
    ResultXml = ""
    VBA.UserForms.Add("%1$s").Show vbModeless
End Sub

' True when the range fits a variable of the type (the %13$s attribute): a vector takes one row or
' one column, a number or a string one cell.
Public Function RangeFits(target As Range, kind As String) As Boolean
    Select Case kind
        Case "vector"
            RangeFits = target.Rows.Count = 1 Or target.Columns.Count = 1
        Case "double", "string"
            RangeFits = target.Cells.Count = 1
        Case Else
            RangeFits = True
    End Select
End Function

Public Sub WriteResult(xml As String)
    Dim f As Integer
    ResultXml = xml
    f = FreeFile
    Open ResultFile For Output As #f
    Print #f, xml
    Close #f
End Sub

Public Function retXML() As String
    retXML = ResultXml
End Function
