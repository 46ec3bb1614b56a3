made-up media for the YouTube stand-in: lake-live-0.ts
