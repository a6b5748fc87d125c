% Script of the Octave node in octave.xml: reads X, V and S, sets Y, N, T and W (a column vector).
Y = X * sum(V);
N = numel(V);
T = [upper(S) ' by ' user];
W = 2 * V';
