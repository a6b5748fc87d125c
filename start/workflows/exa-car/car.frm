# stand-in PowerDELTA frame of a car body: its dimensions in metres
height = 1.45
length = 4.2
width = 1.8
